/*
 * Filters authenticators against a UAF policy. The constructor checks the shape of the accepted
 * and disallowed lists and keeps their criteria as raw JSON objects; evaluate walks the
 * authenticators in order, calling matches to test one criteria object against one authenticator's
 * metadata. An authenticator is dropped if any disallowed criteria matches it, and kept if some
 * single-entry accepted alternative does.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A UAF policy: "accepted" (an array of alternatives, each an array of match criteria that must
 * all be met) and "disallowed" (criteria no authenticator may match). This client uses one
 * authenticator per operation, so an alternative counts when it names exactly one authenticator.
 */
class FidoUAFPolicy {
    /**
     * Flag bit in a userVerification criterion meaning every listed method is required, not just
     * one of them.
     */
    private static final int USER_VERIFY_ALL = 0x400;

    private final List<List<JSONObject>> mAccepted = new ArrayList<>();
    private final List<JSONObject> mDisallowed = new ArrayList<>();

    FidoUAFPolicy(JSONWrapper json) throws FidoUAFException {
        // A missing or non-array accepted fails the whole policy; an empty array is allowed, and
        // then nothing is ever accepted.
        Collection<JSONWrapper> accepted = json.get("accepted").asCollection();
        if (accepted == null) {
            throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "policy.accepted missing or not an array");
        }
        for (JSONWrapper alternative : accepted) {
            Collection<JSONWrapper> criteria = alternative.asCollection();
            if (criteria == null) {
                throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "policy.accepted entry is not an array");
            }
            List<JSONObject> list = new ArrayList<>();
            for (JSONWrapper c : criteria) {
                // Each entry must be a JSON object, otherwise criteriaObject throws
                // PROTOCOL_ERROR.
                list.add(criteriaObject(c));
            }
            mAccepted.add(list);
        }
        // disallowed is optional; when absent or not an array it is ignored.
        Collection<JSONWrapper> disallowed = json.get("disallowed").asCollection();
        if (disallowed != null) {
            for (JSONWrapper c : disallowed) {
                mDisallowed.add(criteriaObject(c));
            }
        }
    }

    private static JSONObject criteriaObject(JSONWrapper criteria) throws FidoUAFException {
        JSONObject object = criteria.asJsonObject();
        if (object == null) {
            throw new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "match criteria is not an object");
        }
        return object;
    }

    /**
     * @return The authenticators that satisfy an accepted alternative and match no disallowed criteria, in the given order.
     */
    List<FidoAuthenticatorMetadata> evaluate(List<FidoAuthenticatorMetadata> authenticators) {
        List<FidoAuthenticatorMetadata> result = new ArrayList<>();
        for (FidoAuthenticatorMetadata authenticator : authenticators) {
            boolean disallowed = false;
            for (JSONObject criteria : mDisallowed) {
                // Every disallowed criteria is tested even after one matched; the result is the
                // same as stopping early.
                disallowed |= matches(criteria, authenticator);
            }
            if (disallowed) {
                continue;
            }
            for (List<JSONObject> alternative : mAccepted) {
                // Alternatives with zero or several criteria never match; the break adds each
                // authenticator at most once.
                if (alternative.size() == 1 && matches(alternative.get(0), authenticator)) {
                    result.add(authenticator);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Every member the criteria give must match (UAF MatchCriteria); unknown members are ignored.
     */
    static boolean matches(JSONObject criteria, FidoAuthenticatorMetadata authenticator) {
        JSONArray aaids = criteria.optJSONArray("aaid");
        // Members are checked in turn and the first failing one returns false; a member the
        // criteria omit imposes nothing.
        if (aaids != null && !contains(aaids, authenticator.aaid)) {
            return false;
        }
        JSONArray keyIDs = criteria.optJSONArray("keyIDs");
        if (keyIDs != null) {
            boolean found = false;
            // At least one of the authenticator's key ids must appear, so one with no key ids
            // fails any keyIDs criterion.
            for (String keyID : authenticator.asmAuthenticatorInfo.keyIDs) {
                found |= contains(keyIDs, keyID);
            }
            if (!found) {
                return false;
            }
        }
        if (criteria.has("userVerification")) {
            int wanted = criteria.optInt("userVerification");
            int have = FidoUserVerify.toBits(authenticator.userVerification);
            // Example: wanted 0x406 (ALL, fingerprint, passcode) with have 0x02 gives 0x02 against
            // 0x06, no match; without ALL, wanted 0x06 and have 0x02 share a bit and match.
            if ((wanted & USER_VERIFY_ALL) != 0
                    ? (have & wanted & ~USER_VERIFY_ALL) != (wanted & ~USER_VERIFY_ALL)
                    : (have & wanted) == 0) {
                return false;
            }
        }
        // These mask checks pass when the authenticator has at least one named bit; keyProtection
        // 0x06 against TEE 0x04 matches.
        if (criteria.has("keyProtection") && (criteria.optInt("keyProtection") & FidoKeyProtection.toBits(authenticator.keyProtection)) == 0) {
            return false;
        }
        if (criteria.has("matcherProtection") && (criteria.optInt("matcherProtection") & authenticator.matcherProtection.value) == 0) {
            return false;
        }
        if (criteria.has("attachmentHint") && (criteria.optInt("attachmentHint") & FidoAttachmentHint.toBits(authenticator.attachmentHint)) == 0) {
            return false;
        }
        JSONArray algorithms = criteria.optJSONArray("authenticationAlgorithms");
        if (algorithms != null && !contains(algorithms, authenticator.authenticationAlgorithm)) {
            return false;
        }
        JSONArray schemes = criteria.optJSONArray("assertionSchemes");
        if (schemes != null && !contains(schemes, authenticator.assertionScheme)) {
            return false;
        }
        JSONArray attestationTypes = criteria.optJSONArray("attestationTypes");
        // As the last check, the attestation result is returned directly.
        if (attestationTypes != null) {
            boolean found = false;
            for (int type : authenticator.attestationTypes) {
                found |= contains(attestationTypes, type);
            }
            return found;
        }
        return true;
    }

    private static boolean contains(JSONArray array, Object value) {
        for (int i = 0; i < array.length(); i++) {
            Object element = array.opt(i);
            // Numbers compare by long value, so a JSON Long 1 matches the Integer algorithm 1 that
            // equals alone rejects; truncation also lets 1.5 match 1.
            if (value.equals(element) || (element instanceof Number && value instanceof Number
                    && ((Number) element).longValue() == ((Number) value).longValue())) {
                return true;
            }
        }
        return false;
    }
}
