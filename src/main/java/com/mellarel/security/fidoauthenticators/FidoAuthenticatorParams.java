/*
 * Holds one authenticator's fixed settings as final fields set once by the constructor: AAID,
 * version, algorithm, key encoding and the user-authentication flag.
 */
package com.mellarel.security.fidoauthenticators;

class FidoAuthenticatorParams
{
    final byte[] aaid;

    final short version;

    final FidoAuthenticationAlgorithm authenticationAlgorithm;
    final FidoPublicKeyEncoding publicKeyEncoding;
    final boolean isUserAuthenticationRequired;

    /**
     * The aaid array reference is stored as passed, without a copy.
     */
    FidoAuthenticatorParams(final byte[] aaid, final short version, final FidoAuthenticationAlgorithm authenticationAlgorithm, final FidoPublicKeyEncoding publicKeyEncoding, final boolean isUserAuthenticationRequired)
    {
        this.aaid = aaid;
        this.version = version;
        this.authenticationAlgorithm = authenticationAlgorithm;
        this.publicKeyEncoding = publicKeyEncoding;
        this.isUserAuthenticationRequired = isUserAuthenticationRequired;
    }
}
