// Stand-in for the Nok Nok Labs UAF AppSDK (not served by any public repository): only the members
// NokNokFidoWrapper calls. The SDK is absent here, so every operation answers NOT_INSTALLED.
package com.noknok.android.client.appsdk;

import android.app.Activity;
import java.util.Map;

public class FidoIn {
    public String fidoRequest;
    public String uafIntent;
    public Activity callerActivity;
    public Map channelBindings;
}
