// Stand-in for the JustIN mobile lock SDK (vendor SDK, not served by any public repository): only the members the
// app calls.
package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.JustinResult;

public interface IJustinBleResultAndDiscoverCallbacks {
    void onDeviceFound();

    void onSuccess(JustinResult result);

    void onFailure(JustinException e);
}
