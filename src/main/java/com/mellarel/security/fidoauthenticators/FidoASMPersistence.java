package com.mellarel.security.fidoauthenticators;

import android.content.Context;

/**
 * Where the ASM keeps its registrations (key ids and key handles per caller, AAID and app id) and
 * each authenticator's registration count.
 */
public interface FidoASMPersistence {
    FidoASMPersistenceAppRegistration[] getRegistrations(Context context, String callerAppId, String aaid);

    void addRegistration(Context context, String callerAppId, String aaid, String appId, String keyId, String keyHandle);

    void deleteRegistration(Context context, String callerAppId, String aaid, String appId, String keyId);

    void updateKeyHandle(Context context, String callerAppId, String aaid, String appId, String keyId, String newKeyHandle);

    String getRegistrationCount(Context context, String aaid);

    void setRegistrationCount(Context context, String aaid, String value);
}
