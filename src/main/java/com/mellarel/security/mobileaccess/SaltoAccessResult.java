/*
 * Pairs an audit-trail string with the decision parsed from a raw integer result; the decision is
 * null when the code matches no SaltoAccessDecision constant.
 */
package com.mellarel.security.mobileaccess;

public class SaltoAccessResult {

    private final String mAuditTrail;
    private final SaltoAccessDecision mSaltoAccessDecision;

    public SaltoAccessResult(final int result, final String auditTrail) {
        mAuditTrail = auditTrail;
        mSaltoAccessDecision = SaltoAccessDecision.parse(result);
    }

    public String getAuditTrail() {
        return mAuditTrail;
    }

    public SaltoAccessDecision getSaltoAccessDecision() {
        return mSaltoAccessDecision;
    }

}
