// Stand-in for the Nok Nok Labs UAF AppSDK (not served by any public repository): only the members
// NokNokFidoWrapper calls. The SDK is absent here, so every operation answers NOT_INSTALLED.
package com.noknok.android.client.appsdk;

public final class AppSDKFactory {
    private AppSDKFactory() {}

    public static IAppSDK createInstance(ProtocolType protocolType) {
        return new IAppSDK() {
            @Override
            public ResultType init(android.content.Context context) {
                return ResultType.NOT_INSTALLED;
            }

            @Override
            public FidoOut process(FidoIn in) {
                FidoOut out = new FidoOut();
                out.fidoStatus = ResultType.NOT_INSTALLED;
                return out;
            }
        };
    }
}
