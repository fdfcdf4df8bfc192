// Stand-in for the Nok Nok Labs UAF AppSDK (not served by any public repository): only the members
// NokNokFidoWrapper calls. The SDK is absent here, so every operation answers NOT_INSTALLED.
package com.noknok.android.client.appsdk;

public class FidoOut {
    public ResultType fidoStatus;
    public String fidoResponse;
}
