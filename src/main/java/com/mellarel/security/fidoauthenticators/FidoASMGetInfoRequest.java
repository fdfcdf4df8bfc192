/*
 * Answers a GetInfo request by serialising every available authenticator's info into an OK
 * response; it uses no context and no authenticator index.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import com.mellarel.rx.Observable;

import org.json.JSONException;

class FidoASMGetInfoRequest extends FidoASMRequest {

    FidoASMGetInfoRequest(JSONWrapper json) throws FidoASMException {
        super(json);
    }

    FidoASMGetInfoRequest(FidoVersion fidoVersion, FidoExtension[] extensions) {
        // GetInfo targets no single authenticator, so the index is null.
        super("GetInfo", fidoVersion, null, extensions);
    }

    @Override
    public Observable<FidoASMResponse> process(FidoASM asm, Context context, TitleAndDescription titleAndDescription) {
        // getAvailableAuthenticators is called twice, so the array size is only right if both
        // calls return the same collection size.
        FidoASMAuthenticatorInfo[] authenticatorInfos = new FidoASMAuthenticatorInfo[asm.getAvailableAuthenticators().size()];
        asm.getAvailableAuthenticators().toArray(authenticatorInfos);
        try {
            return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_OK,
                    new FidoASMGetInfoOut(authenticatorInfos).toJson()));
        } catch (JSONException e) {
            // A JSON build failure is emitted as an error observable, not as a status response.
            return Observable.error(e);
        }
    }
}
