package com.mellarel.security.mobileaccess;

import java.security.GeneralSecurityException;

/**
 * A credential's key for the Aperio locks of a site. The simulated card shows the lock the
 * authentication key diversifier as its diversification input and the reader key diversifier as
 * the credential payload. Its application keys are the authentication key diversified as in NXP
 * AN10922 (AES-128: CMAC of 01 | diversifier | application id), which a lock holding the
 * authentication key derives the same way from the input it reads.
 */
class AperioKey {
    private static final byte[] PAYLOAD_APP_ID = Util.hexStringToByteArray("2080F4");
    private static final byte[] PAYLOAD_APP_ID_2FA = Util.hexStringToByteArray("2180F4");

    private final AperioKeyIdentifier mKeyIdentifier;
    private final AperioKeyData mData;

    AperioKey(String credentialId, int sourceSiteFacilityId, byte[] readerKeyDiversifier, byte[] authenticationKey,
              byte[] authenticationKeyVersion, byte[] authenticationKeyDiversifier) {
        this(credentialId, sourceSiteFacilityId, new AperioKeyData(readerKeyDiversifier, authenticationKey,
                authenticationKeyVersion, authenticationKeyDiversifier));
    }

    AperioKey(String credentialId, int sourceSiteFacilityId, AperioKeyData data) {
        mKeyIdentifier = new AperioKeyIdentifier(credentialId, sourceSiteFacilityId);
        mData = data;
    }

    AperioKeyIdentifier getKeyIdentifier() {
        return mKeyIdentifier;
    }

    String getCredentialId() {
        return mKeyIdentifier.getCredentialId();
    }

    int getSourceSiteFacilityId() {
        return mKeyIdentifier.getSourceSiteFacilityId();
    }

    AperioKeyData getData() {
        return mData;
    }

    byte[] getDiversificationInput() {
        return mData.authenticationKeyDiversifier;
    }

    byte[] getCredentialPayload() {
        return mData.readerKeyDiversifier;
    }

    byte[] getDiversifiedKey() {
        return diversify(PAYLOAD_APP_ID);
    }

    byte[] getDiversifiedKey2FA() {
        return diversify(PAYLOAD_APP_ID_2FA);
    }

    private byte[] diversify(byte[] appId) {
        try {
            return DesfireCryptoUtil.cmac(mData.authenticationKey, DesfireCryptoUtil.ZERO_IV,
                    ArrayUtils.concat(new byte[]{0x01}, mData.authenticationKeyDiversifier, appId));
        } catch (GeneralSecurityException e) {
            throw new FatalError("Aperio key diversification failed", e);
        }
    }
}
