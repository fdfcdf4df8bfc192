/*
 * Wraps the app registrations returned by GetRegistrations and writes them, in order, as the
 * appRegs array.
 */
package com.mellarel.security.fidoauthenticators;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ASM GetRegistrationsOut: {"appRegs": [...]}.
 */
class FidoASMGetRegistrationsOut {
    final FidoASMAppRegistration[] appRegs;

    FidoASMGetRegistrationsOut(FidoASMAppRegistration[] appRegs) {
        this.appRegs = appRegs;
    }

    /**
     * The catch covers each FidoASMAppRegistration.toJson and the final put alike, and reports
     * either failure as the unchecked FatalError. An empty appRegs array gives {"appRegs":[]}.
     */
    JSONObject toJson() {
        try {
            JSONArray regs = new JSONArray();
            for (FidoASMAppRegistration reg : appRegs) {
                regs.put(reg.toJson());
            }
            return new JSONObject().put("appRegs", regs);
        } catch (JSONException e) {
            throw new FatalError("Can't build GetRegistrationsOut: " + e.getMessage());
        }
    }
}
