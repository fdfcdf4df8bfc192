/*
 * Holds the inputs of an authenticate request, either parsed and checked from a JSON object or
 * given directly. The JSON path requires a non-empty appID and finalChallenge and a keyIDs array,
 * while transaction is optional; each failure, including a JSONException, surfaces as
 * FidoASMException.
 */
package com.mellarel.security.fidoauthenticators;

import java.util.Collection;

import org.json.JSONException;

class FidoASMAuthenticateIn {
    final String appID;
    final String keyIDs[];
    final String finalChallenge;
    final FidoTransaction transaction[];

    FidoASMAuthenticateIn(JSONWrapper w) throws FidoASMException {
        try {
            appID = w.get("appID").asStringOrThrow("missing appID");
            if (appID.isEmpty())
                throw new FidoASMException("empty appID");
            // keyIDs must be an array but may be empty; unlike appID, its length is not checked.
            JSONWrapper kids = w.get("keyIDs");
            if (!kids.isArray())
                throw new FidoASMException("AuthenticateIn.keyIDs was not an array");
            keyIDs = kids.mapToArray(String.class);

            finalChallenge = w.get("finalChallenge").asStringOrThrow("missing finalChallenge");
            if (finalChallenge.isEmpty())
                throw new FidoASMException("empty finalChallenge");
            JSONWrapper trans = w.get("transaction");
            // An absent transaction leaves the field null rather than an empty array, so readers
            // must check for null; a present value that is not an array throws. Elements are
            // parsed in order, e.g. two entries give a length-2 array.
            if (trans.exists()) {
                Collection<JSONWrapper> transactions = trans.asCollectionOrThrow("transaction was not an array");
                transaction = new FidoTransaction[transactions.size()];
                int i = 0;
                for (JSONWrapper txn : transactions)
                    transaction[i++] = new FidoTransaction(txn);
            } else
                transaction = null;
        } catch (JSONException je) {
            // Only the JSON error's message is carried over, through the single-argument
            // constructor.
            throw new FidoASMException(je.getMessage());
        }
    }

    /**
     * Skips all validation: null or empty values are stored exactly as given.
     */
    FidoASMAuthenticateIn(String appID, String[] keyIDs, String finalChallenge, FidoTransaction[] transaction) {
        this.appID = appID;
        this.keyIDs = keyIDs;
        this.finalChallenge = finalChallenge;
        this.transaction = transaction;
    }
}
