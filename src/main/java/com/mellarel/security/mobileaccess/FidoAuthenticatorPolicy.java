/*
 * Parses an authenticator policy from JSON into groups of accepted match criteria and a flat list
 * of disallowed ones, then answers two yes/no questions by checking user-verification values
 * against them. A disallowed match always wins over an accepted one, because the disallowed list
 * is checked first.
 */
package com.mellarel.security.mobileaccess;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class FidoAuthenticatorPolicy {
    /**
     * Each inner array is one accepted group; a null accepted array yields no groups, and a null
     * inner array yields an empty group.
     */
    private final FidoMatchCriteria[][] mAccepted;
    private final FidoMatchCriteria[] mDisallowed;

    FidoAuthenticatorPolicy(JSONWrapper json) {
        ArrayList<FidoMatchCriteria[]> fmcArrays = new ArrayList<>();
        JSONWrapper wrapper = json.get("accepted");
        // A null from the wrapper leaves mAccepted empty, so both checks return false unless
        // something else matches.
        JSONArray outerArray = (JSONArray) wrapper.get();
        if (outerArray != null) {
            for (int i = 0; i < outerArray.length(); i++) {
                ArrayList<FidoMatchCriteria> fmcs = new ArrayList<>();
                JSONWrapper innerWrapper = wrapper.get(i);
                JSONArray innerArray = (JSONArray) innerWrapper.get();
                if (innerArray != null) {
                    for (int j = 0; j < innerArray.length(); j++) {
                        fmcs.add(new FidoMatchCriteria(innerWrapper.get(j)));
                    }
                }
                fmcArrays.add(fmcs.toArray(new FidoMatchCriteria[0]));
            }
        }
        mAccepted = fmcArrays.toArray(new FidoMatchCriteria[0][]);

        ArrayList<FidoMatchCriteria> disallowedFmcs = new ArrayList<>();
        wrapper = json.get("disallowed");
        outerArray = (JSONArray) wrapper.get();
        if (outerArray != null) {
            for (int i = 0; i < outerArray.length(); i++) {
                disallowedFmcs.add(new FidoMatchCriteria(wrapper.get(i)));
            }
        }
        mDisallowed = disallowedFmcs.toArray(new FidoMatchCriteria[0]);
    }

    FidoAuthenticatorPolicy(JSONObject json) {
        this(new JSONWrapper(json));
    }

    public boolean canUseSilentAuthenticator() {
        for (FidoMatchCriteria fmc : mDisallowed) {
            // Silent use needs a group made of exactly one criterion that matches 512; a larger
            // group containing such a criterion does not count.
            if (fmc.matchesUserVerification(512)) return false;
        }

        for (FidoMatchCriteria[] fmcArray : mAccepted) {
            if (fmcArray.length == 1 && fmcArray[0].matchesUserVerification(512))
                return true;
        }
        return false;
    }

    public boolean canUseTwoFactorAuthenticator() {
        for (FidoMatchCriteria fmc : mDisallowed) {
            // Two-factor use needs any criterion in any group to match 478, whatever the group
            // size.
            if (fmc.matchesUserVerification(478)) return false;
        }

        for (FidoMatchCriteria[] fmcArray : mAccepted) {
            for (FidoMatchCriteria fmc : fmcArray) {
                if (fmc.matchesUserVerification(478)) return true;
            }
        }

        return false;
    }
}
