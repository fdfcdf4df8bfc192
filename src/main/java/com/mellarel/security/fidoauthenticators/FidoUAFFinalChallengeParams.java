package com.mellarel.security.fidoauthenticators;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The final challenge parameters {"appID", "challenge", "facetID", "channelBinding"} whose
 * base64url JSON is hashed into every assertion and sent back as fcParams.
 */
class FidoUAFFinalChallengeParams {
    final String appID;
    final String challenge;
    final String facetID;
    final FidoUAFChannelBinding channelBinding;

    FidoUAFFinalChallengeParams(String appID, String challenge, String facetID, FidoUAFChannelBinding channelBinding) {
        this.appID = appID;
        this.challenge = challenge;
        this.facetID = facetID;
        this.channelBinding = channelBinding;
    }

    JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("appID", appID)
                    .put("challenge", challenge)
                    .put("facetID", facetID)
                    .put("channelBinding", channelBinding.toJson());
        } catch (JSONException e) {
            throw new FatalError("Can't build final challenge params: " + e.getMessage());
        }
    }
}
