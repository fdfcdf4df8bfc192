/*
 * Parses a trusted facet list into version and facet-id entries, kept in document order.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONException;

import java.util.Collection;

/**
 * A trusted facet list: {"trustedFacets": [{"version": {...}, "ids": [...]}]}.
 */
class FidoUAFTrustedFacetsList {
    final FidoUAFTrustedFacets[] trustedFacets;

    FidoUAFTrustedFacetsList(JSONWrapper json) throws FidoUAFException {
        try {
            Collection<JSONWrapper> entries = json.get("trustedFacets").asCollectionOrThrow("trustedFacets missing");
            trustedFacets = new FidoUAFTrustedFacets[entries.size()];
            int i = 0;
            for (JSONWrapper entry : entries) {
                trustedFacets[i++] = new FidoUAFTrustedFacets(new FidoVersion(entry.get("version")),
                        entry.get("ids").mapToArray(String.class));
            }
        } catch (JSONException e) {
            // Every JSON fault while reading, including a missing trustedFacets array, is reported
            // as UNTRUSTED_FACET_ID rather than PROTOCOL_ERROR.
            throw new FidoUAFException(FidoUAFErrorCode.UNTRUSTED_FACET_ID, e);
        }
    }
}
