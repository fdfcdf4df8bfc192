// Stand-in for the JustIN mobile lock SDK (vendor SDK, not served by any public repository): only the members the
// app calls. The outcome of one lock operation.
package com.oblevex.justinmobile.sdk.model;

public final class JustinResult {
    private final int opResult;
    private final String auditTrailEvents;

    public JustinResult(int opResult, String auditTrailEvents) {
        this.opResult = opResult;
        this.auditTrailEvents = auditTrailEvents;
    }

    public int getOpResult() {
        return opResult;
    }

    public String getAuditTrailEvents() {
        return auditTrailEvents;
    }
}
