/*
 * Answers an OpenSettings request with an immediate OK response and no data, without using its
 * arguments.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import com.mellarel.rx.Observable;

class FidoASMOpenSettingsRequest extends FidoASMRequest {

    FidoASMOpenSettingsRequest(JSONWrapper json) throws FidoASMException {
        super(json);
    }

    @Override
    public Observable<FidoASMResponse> process(FidoASM asm, Context context, TitleAndDescription titleAndDescription) {
        return Observable.just(new FidoASMResponse(FidoASMStatusCode.UAF_ASM_STATUS_OK, null));
    }
}
