/*
 * Holds a fixed list of three authenticator descriptions and routes registration storage for one
 * caller through a persistence object. The constructor builds each description after reading from
 * persistence the key IDs already registered under that AAID for the caller, so the list reflects
 * stored registrations as of construction only. Callers select an authenticator by its list
 * position through lookupAuthenticatorInfo, and the registration methods pass the stored callerID
 * with each persistence call.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FidoASM {
    private static final Logger LOG = LoggerFactory.getLogger(FidoASM.class);

    static final FidoVersion VERSION = new FidoVersion(1, 0); // 1.0
    private final List<FidoASMAuthenticatorInfo> availableAuthenticators;
    private final FidoASMPersistence mPersistence;
    private final String callerID;

    FidoASM(String callerID, Context context, FidoASMPersistence persistence) {
        availableAuthenticators = new ArrayList<>();
        this.callerID = callerID;
        this.mPersistence = persistence;

        // Indexes 0, 1 and 2 equal the list positions, which lookupAuthenticatorInfo relies on:
        // get(i) returns the authenticator with index i only while entries are added in this
        // order.
        availableAuthenticators.add(
            authenticator((short)0,
                "Examplico Silent",
                "0041#A003",
                "Examplico Mobile Connect - Android Silent Authenticator",
                EnumSet.of(FidoUserVerify.USER_VERIFY_NONE),
                EnumSet.of(FidoKeyProtection.KEY_PROTECTION_HARDWARE, FidoKeyProtection.KEY_PROTECTION_TEE),
                FidoMatcherProtection.SOFTWARE,
                false,
                getKeyIdsForAuthenticator("0041#A003", context, callerID)
            )
        );

        availableAuthenticators.add(
            authenticator((short)1,
                "Examplico PIN",
                "0041#A006",
                "Examplico Mobile Connect - Android PIN Authenticator",
                EnumSet.of(FidoUserVerify.USER_VERIFY_PASSCODE, FidoUserVerify.USER_VERIFY_PRESENCE),
                EnumSet.of(FidoKeyProtection.KEY_PROTECTION_HARDWARE, FidoKeyProtection.KEY_PROTECTION_TEE),
                FidoMatcherProtection.SOFTWARE,
                false,
                getKeyIdsForAuthenticator("0041#A006", context, callerID)
            )
        );

        availableAuthenticators.add(
            authenticator((short)2,
                "Examplico Biometric",
                "0041#A004",
                "Examplico Mobile Connect - Android Biometric Authenticator",
                EnumSet.of(FidoUserVerify.USER_VERIFY_FINGERPRINT, FidoUserVerify.USER_VERIFY_PRESENCE, FidoUserVerify.USER_VERIFY_FACEPRINT),
                EnumSet.of(FidoKeyProtection.KEY_PROTECTION_HARDWARE, FidoKeyProtection.KEY_PROTECTION_TEE),
                FidoMatcherProtection.TEE,
                false,
                getKeyIdsForAuthenticator("0041#A004", context, callerID)
            )
        );

    }

    /**
     * Flattens the key IDs of every key handle in every registration, in storage order; e.g. two
     * registrations holding 1 and 2 handles give 3 IDs. No registrations give an empty list.
     */
    List<String> getKeyIdsForAuthenticator(String aaid, Context context, String callerID) {
        FidoASMPersistenceAppRegistration[] registrations = mPersistence.getRegistrations(context, callerID, aaid);
        List<String> ids = new ArrayList<String>();
        for (FidoASMPersistenceAppRegistration registration : registrations) {
            for (FidoASMPersistenceKeyHandle handle : registration.keyHandles) {
                ids.add(handle.keyID);
            }
        }
        return ids;
    }

    List<FidoASMAuthenticatorInfo> getAvailableAuthenticators() { return availableAuthenticators; }

    /**
     * A null index fails with the general error status, an out-of-range one with the disconnected
     * status; with three authenticators only 0 to 2 pass, so 3 fails because 3 > 2.
     */
    FidoASMAuthenticatorInfo lookupAuthenticatorInfo(Integer authenticatorIndex) throws FidoASMException {
        if (authenticatorIndex == null)
            throw new FidoASMException("authenticatorIndex is null!", FidoASMStatusCode.UAF_ASM_STATUS_ERROR, null);
        int i = authenticatorIndex;
        if (i < 0  || i > getAvailableAuthenticators().size() - 1)
            throw new FidoASMException("invalid authenticatorIndex", FidoASMStatusCode.UAF_ASM_STATUS_AUTHENTICATOR_DISCONNECTED, null);
        return getAvailableAuthenticators().get(i);
    }

    /**
     * Reads are scoped to the callerID fixed at construction.
     */
    FidoASMPersistenceAppRegistration[] getRegistrations(Context context, String aaid) {
        return mPersistence.getRegistrations(context, callerID, aaid);
    }

    void addRegistration(final Context context, final String aaid, final String appID, final String keyID, final String keyHandle) {
        mPersistence.addRegistration(context, callerID, aaid, appID, keyID, keyHandle);
    }

    void removeRegistration(Context context, String aaid, String appID, String keyID) {
        mPersistence.deleteRegistration(context, callerID, aaid, appID, keyID);
    }

    void updateKeyHandle(Context context, String aaid, String appID, String keyID, String newKeyHandle) {
        mPersistence.updateKeyHandle(context, callerID, aaid, appID, keyID, newKeyHandle);
    }

    /**
     * Unlike the other persistence calls, the count is keyed by AAID alone, without callerID, and
     * is stored and returned as a string.
     */
    public String getRegistrationCount(Context context, String aaid) {
        return mPersistence.getRegistrationCount(context, aaid);
    }

    public void setRegistrationCount(Context context, String aaid, String value) {
        mPersistence.setRegistrationCount(context, aaid, value);
    }

    private static FidoASMAuthenticatorInfo authenticator(short index, String name, String aaid, String description, EnumSet<FidoUserVerify> verify,
                                                          EnumSet<FidoKeyProtection> keyProtections, FidoMatcherProtection matcherProtection, boolean isSecondFactorOnly, List<String> keyIDs) {
        // Every authenticator advertises UAF 1.0 and 1.1 and an internal attachment hint; the
        // third argument is true exactly when at least one key ID was found, and the fourth is
        // always false.
        return new FidoASMAuthenticatorInfo(
            index,
            new FidoVersion[] {FidoVersion.UAF_1_0, FidoVersion.UAF_1_1},
            !keyIDs.isEmpty(),
            false,
            aaid,
            verify,
            keyProtections,
            matcherProtection,
            EnumSet.of(FidoAttachmentHint.ATTACHMENT_HINT_INTERNAL),
            isSecondFactorOnly,
            name,
            description,
            keyIDs
        );
    }
}
