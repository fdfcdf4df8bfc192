package com.mellarel.security.mobileaccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A UAF Reg request from the cloud's invitation. Its policy can be narrowed to one kind of user
 * verification before it is handed to the FIDO client.
 */
class FidoRegistrationRequest {
    private final JSONObject mJson;

    FidoRegistrationRequest(JSONObject json) {
        mJson = json;
    }

    /**
     * @param registrationRequests An array of UAF messages (each an array whose first element is the Reg request).
     */
    static List<FidoRegistrationRequest> parseJsonArray(JSONArray registrationRequests) throws JSONException {
        List<FidoRegistrationRequest> requests = new ArrayList<>();
        for (int i = 0; i < registrationRequests.length(); i++) {
            requests.add(new FidoRegistrationRequest(registrationRequests.getJSONArray(i).getJSONObject(0)));
        }
        return requests;
    }

    FidoAuthenticatorPolicy getPolicy() {
        return new FidoAuthenticatorPolicy(new JSONWrapper(mJson).get("policy"));
    }

    /**
     * Sets the userVerification of every accepted criteria to the given UAF value (512 silent, 2
     * fingerprint/biometric, 4 passcode), so only that kind of authenticator matches.
     */
    void forcePolicyAuthType(int userVerification) throws JSONException {
        JSONArray accepted = mJson.getJSONObject("policy").getJSONArray("accepted");
        for (int i = 0; i < accepted.length(); i++) {
            JSONArray alternative = accepted.getJSONArray(i);
            for (int j = 0; j < alternative.length(); j++) {
                alternative.getJSONObject(j).put("userVerification", userVerification);
            }
        }
    }

    JSONObject toJson() {
        return mJson;
    }
}
