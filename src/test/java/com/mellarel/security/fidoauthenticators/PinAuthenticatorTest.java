/*
 * Drives the PIN authenticator through its keypad on the host activity that the operation starts,
 * covering registration, authentication, wrong PINs and lockout. drive starts a UAF operation and
 * repeatedly pumps the main looper. Each pump picks up any start of FidoUiHostActivity and builds
 * that activity. Whenever the keypad is on screen, drive types the next queued PIN, until the
 * operation emits a response or an error. Setup and the request and policy builders come from the
 * silent authenticator test.
 */
package com.mellarel.security.fidoauthenticators;

import static org.junit.Assert.assertEquals;
import static com.mellarel.security.fidoauthenticators.SilentAuthenticatorTest.policy;
import static com.mellarel.security.fidoauthenticators.SilentAuthenticatorTest.request;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridLayout;
import com.mellarel.rx.Observable;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PIN authenticator driven through its PIN pad: register, authenticate, wrong PIN, lockout. */
@RunWith(RobolectricTestRunner.class)
public class PinAuthenticatorTest {

    /**
     * The most recently built host activity. pump replaces it whenever a new start is seen, so
     * drive always types on the current PIN pad.
     */
    private FidoUiHostActivity host;

    @Before
    public void setUp() {
        // Installs the keystore provider, authenticators and package signature exactly as the
        // silent authenticator test does.
        new SilentAuthenticatorTest().setUp();
    }

    private void pump(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // Each round advances the main looper by 100 ms and sleeps briefly, so background work
            // can post back before the started activities are checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            Application app = RuntimeEnvironment.getApplication();
            Intent started = shadowOf(app).getNextStartedActivity();
            // Only starts of the host activity are built; any other started activity is ignored.
            if (started != null && FidoUiHostActivity.class.getName().equals(started.getComponent().getClassName())) {
                host = Robolectric.buildActivity(FidoUiHostActivity.class, started).setup().get();
            }
        }
    }

    /** Runs a UAF message, typing the given PINs one after the other on the PIN pad; the result or error. */
    private Object drive(String message, String... pins) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        Observable<FidoUAFOperationResponse> operation = FidoAuthenticatorsHelpers.handleFidoUAFJson(message,
                RuntimeEnvironment.getApplication(), new JSONFileFidoASMPersistence(),
                new TitleAndDescription("Site", "Enter your PIN"), RuntimeEnvironment.getApplication().getPackageName());
        // Cleared so that a pad left over from an earlier drive call is not typed on.
        host = null;
        // Both a response and an error land in result, so the loop stops on either.
        operation.subscribe(result::set, result::set);
        Deque<String> queue = new ArrayDeque<>(Arrays.asList(pins));
        // At most 200 rounds of 5 pumps each. A PIN list that runs out leaves the loop waiting
        // until the operation ends or the rounds are used up.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            pump(5);
            GridLayout keypad = host == null ? null : host.findViewById(R.id.ggl_pin_keypad);
            // One PIN is typed each time the keypad is found, and only while the operation is
            // still running.
            if (keypad != null && !queue.isEmpty() && result.get() == null) {
                for (char digit : queue.poll().toCharArray()) {
                    // The keypad's children hold 1 to 9 at indexes 0 to 8 and 0 at index 9. So '4'
                    // clicks child 3 and '0' clicks child 9.
                    keypad.getChildAt(digit == '0' ? 9 : digit - '1').performClick();
                }
                // Pumping after the entry lets the authenticator handle it before the keypad is
                // looked for again.
                pump(20);
            }
        }
        return result.get();
    }

    static FidoUAFErrorCode errorOf(Object result) {
        // Takes the error code from a response, or extracts it from the throwable that the
        // operation failed with.
        return result instanceof FidoUAFOperationResponse
                ? ((FidoUAFOperationResponse) result).errorCode : FidoUAFException.extractErrorCode((Throwable) result);
    }

    @Test
    public void pinRegistersAuthenticatesAndLocksOut() throws Exception {
        String pin = policy("{\"aaid\":[\"0041#A006\"]}");
        // The first two entries differ, so registration asks again; then the same PIN twice registers.
        Object reg = drive(request("Reg", "\"challenge\":\"cGluLXJlZw\",\"username\":\"carol\"," + pin),
                "1234", "9999", "1234", "1234");
        // NO_ERROR means the repeated PIN was taken and the key registered.
        assertEquals(FidoUAFErrorCode.NO_ERROR, errorOf(reg));

        Object auth = drive(request("Auth", "\"challenge\":\"cGluLWF1dGg\"," + pin), "1234");
        assertEquals(FidoUAFErrorCode.NO_ERROR, errorOf(auth));
        // A successful authentication returns exactly one assertion.
        assertEquals(1, new JSONArray(((FidoUAFOperationResponse) auth).message).getJSONObject(0).getJSONArray("assertions").length());

        // A wrong PIN is refused and the pad asks again; the third wrong one locks the user out.
        Object locked = drive(request("Auth", "\"challenge\":\"d3Jvbmc\"," + pin), "0000", "5555", "7777", "1234");
        // The right PIN queued fourth changes nothing, because drive stops typing once the
        // operation has ended with the lockout.
        assertEquals(FidoUAFErrorCode.USER_LOCKOUT, errorOf(locked));
        // While locked out the right PIN is not even asked for.
        assertEquals(FidoUAFErrorCode.USER_LOCKOUT, errorOf(drive(request("Auth", "\"challenge\":\"YWdhaW4\"," + pin))));
    }
}
