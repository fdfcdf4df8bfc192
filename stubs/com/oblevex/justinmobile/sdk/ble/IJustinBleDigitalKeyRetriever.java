// Stand-in for the JustIN mobile lock SDK (vendor SDK, not served by any public repository): only the members the
// app calls.
package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams;
import com.oblevex.justinmobile.sdk.model.DigitalKey;

public interface IJustinBleDigitalKeyRetriever {
    DigitalKey retrieve(DigitalKeyRetrieveParams params);
}
