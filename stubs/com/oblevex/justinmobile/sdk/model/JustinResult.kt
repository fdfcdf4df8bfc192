// Stands in for the JustIN mobile SDK's (Salto locks) operation result: the lock's operation code
// and the audit trail events it hands back.
package com.oblevex.justinmobile.sdk.model

class JustinResult(val opResult: Int, val auditTrailEvents: String)
