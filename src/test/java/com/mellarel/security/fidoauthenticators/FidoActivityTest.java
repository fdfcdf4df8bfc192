/*
 * Starts FidoActivity with FIDO UAF operation intents and reads back the result intent it sets. A
 * DISCOVER request yields DISCOVER_RESULT with no error and discovery data listing three
 * authenticator AAIDs in a fixed order. A UAF_OPERATION whose message is not JSON yields
 * UAF_OPERATION_RESULT with the protocol error code.
 */
package com.mellarel.security.fidoauthenticators;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FidoActivityTest {

    /**
     * Polls up to 1000 times, idling the main looper and sleeping 5 ms each time, until the
     * activity has set a result intent. It returns null if none appears within that time, and the
     * caller then fails on first use.
     */
    private static Intent resultOf(Intent request) throws InterruptedException {
        ActivityController<FidoActivity> controller = Robolectric.buildActivity(FidoActivity.class, request).setup();
        Intent result = null;
        // The operation may finish off the main thread, so the loop sleeps as well as idling the
        // looper.
        for (int i = 0; i < 1000 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            result = shadowOf(controller.get()).getResultIntent();
        }
        return result;
    }

    @Test
    public void discoverListsTheThreeAuthenticators() throws Exception {
        Intent result = resultOf(new Intent("org.fidoalliance.intent.FIDO_OPERATION").putExtra("UAFIntentType", "DISCOVER"));

        assertEquals("DISCOVER_RESULT", result.getStringExtra("UAFIntentType"));
        // The error code is read as a short; -1 is returned when the extra is missing.
        assertEquals(FidoUAFErrorCode.NO_ERROR.value, result.getShortExtra("errorCode", (short) -1));
        JSONArray authenticators = new JSONObject(result.getStringExtra("discoveryData")).getJSONArray("availableAuthenticators");
        List<String> aaids = new ArrayList<>();
        for (int i = 0; i < authenticators.length(); i++) {
            aaids.add(authenticators.getJSONObject(i).getString("aaid"));
        }
        // The list is compared in order, so the authenticators must be listed in exactly this
        // sequence.
        assertEquals(List.of("0041#A003", "0041#A006", "0041#A004"), aaids);
    }

    @Test
    public void anOperationWhoseMessageIsNotJsonIsAProtocolError() throws Exception {
        Intent result = resultOf(new Intent("org.fidoalliance.intent.FIDO_OPERATION")
                .putExtra("UAFIntentType", "UAF_OPERATION").putExtra("message", "not json"));

        assertEquals("UAF_OPERATION_RESULT", result.getStringExtra("UAFIntentType"));
        // Malformed JSON is reported in the result intent rather than by a missing result.
        assertEquals(FidoUAFErrorCode.PROTOCOL_ERROR.value, result.getShortExtra("errorCode", (short) -1));
    }
}
