package com.mellarel.security.fidoauthenticators;

/**
 * One entry of a trusted facet list: the UAF version and the facet ids trusted for it.
 */
class FidoUAFTrustedFacets {
    final FidoVersion version;
    final String[] ids;

    FidoUAFTrustedFacets(FidoVersion version, String[] ids) {
        this.version = version;
        this.ids = ids;
    }
}
