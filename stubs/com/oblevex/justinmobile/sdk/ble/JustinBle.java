// Stand-in for the JustIN mobile lock SDK (vendor SDK, not served by any public repository): only the members the
// app calls.
// It also stands in for the lock: startUnlocking reports the lock found, takes the phone's key from the retriever
// and answers the lock's operation result, computed from that key: a key without tags is rejected (3); a key whose
// tag 01 holds 01 is cancelled (11); any other key opens the door (2), or sets office mode (6) in OFFICE_MODE. The
// audit trail names the result and the key's tags.
package com.oblevex.justinmobile.sdk.ble;

import android.content.Context;
import com.oblevex.justinmobile.obscured.TagIdentifier;
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams;
import com.oblevex.justinmobile.sdk.common.UnlockingMode;
import com.oblevex.justinmobile.sdk.common.UnlockingParams;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.DigitalKey;
import com.oblevex.justinmobile.sdk.model.JustinResult;

public final class JustinBle {
    /** Error code when the retriever gives no key. */
    public static final int ERROR_NO_KEY = 1;

    private static JustinBle instance;

    private JustinBle() {}

    public static synchronized JustinBle getInstance(Context context) throws JustinException {
        if (context == null) {
            throw new JustinException(0);
        }
        if (instance == null) {
            instance = new JustinBle();
        }
        return instance;
    }

    public void startUnlocking(IJustinBleDigitalKeyRetriever retriever, IJustinBleResultAndDiscoverCallbacks callbacks,
                               UnlockingParams params) {
        callbacks.onDeviceFound();
        DigitalKey key = retriever.retrieve(new DigitalKeyRetrieveParams());
        if (key == null) {
            callbacks.onFailure(new JustinException(ERROR_NO_KEY));
            return;
        }
        int opResult;
        if (key.getTagSet().isEmpty()) {
            opResult = 3;
        } else if (key.containsKeyTag(new TagIdentifier(1)) && key.getKeyTag(new TagIdentifier(1)).getRawData().length > 0
                && key.getKeyTag(new TagIdentifier(1)).getRawData()[0] == 1) {
            opResult = 11;
        } else {
            opResult = params.getUnlockingMode() == UnlockingMode.OFFICE_MODE ? 6 : 2;
        }
        StringBuilder trail = new StringBuilder("op=").append(opResult).append(";tags=");
        for (TagIdentifier identifier : key.getTagSet()) {
            trail.append(identifier).append(' ');
        }
        callbacks.onSuccess(new JustinResult(opResult, trail.toString().trim()));
    }
}
