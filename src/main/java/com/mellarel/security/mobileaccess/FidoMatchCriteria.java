package com.mellarel.security.mobileaccess;

/**
 * One UAF MatchCriteria of a policy, as far as the SDK reads it: its userVerification bits.
 */
class FidoMatchCriteria {
    private final Integer mUserVerification;

    FidoMatchCriteria(JSONWrapper json) {
        mUserVerification = json.get("userVerification").asInteger();
    }

    /**
     * @return true when the criteria asks for user verification sharing a bit with the given
     * methods (512 no verification; 478 the verification methods proper).
     */
    boolean matchesUserVerification(int userVerification) {
        return mUserVerification != null && (mUserVerification & userVerification) != 0;
    }
}
