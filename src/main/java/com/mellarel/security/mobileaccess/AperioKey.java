package com.mellarel.security.mobileaccess;

import java.security.GeneralSecurityException;

/**
 * An Aperio key of a credential for one site, and what the phone's simulated DESFire card holds
 * for it. This SDK's card layout, written down here once:
 * <ul>
 * <li>diversification input (plain file): the reader key diversifier;</li>
 * <li>credential payload (encrypted file): the authentication key version followed by the
 * authentication key diversifier;</li>
 * <li>the payload applications' AES keys: the authentication key diversified (NXP AN10922, AES-128
 * CMAC) with 0x01 | authentication key diversifier, and for the two-factor application with
 * 0x21 | authentication key diversifier.</li>
 * </ul>
 */
class AperioKey {
    private final String mCredentialId;
    private final int mSourceSiteFacilityId;
    private final AperioKeyData mData;

    AperioKey(String credentialId, int sourceSiteFacilityId, AperioKeyData data) {
        mCredentialId = credentialId;
        mSourceSiteFacilityId = sourceSiteFacilityId;
        mData = data;
    }

    AperioKey(String credentialId, int sourceSiteFacilityId, byte[] readerKeyDiversifier, byte[] authenticationKey,
              byte[] authenticationKeyVersion, byte[] authenticationKeyDiversifier) {
        this(credentialId, sourceSiteFacilityId,
                new AperioKeyData(readerKeyDiversifier, authenticationKey, authenticationKeyVersion, authenticationKeyDiversifier));
    }

    String getCredentialId() {
        return mCredentialId;
    }

    int getSourceSiteFacilityId() {
        return mSourceSiteFacilityId;
    }

    AperioKeyData getData() {
        return mData;
    }

    AperioKeyIdentifier getKeyIdentifier() {
        return new AperioKeyIdentifier(mCredentialId, mSourceSiteFacilityId);
    }

    byte[] getDiversificationInput() {
        return mData.readerKeyDiversifier;
    }

    byte[] getCredentialPayload() {
        return ArrayUtils.concat(mData.authenticationKeyVersion, mData.authenticationKeyDiversifier);
    }

    byte[] getDiversifiedKey() {
        return diversify((byte) 0x01);
    }

    byte[] getDiversifiedKey2FA() {
        return diversify((byte) 0x21);
    }

    private byte[] diversify(byte constant) {
        try {
            return DesfireCryptoUtil.cmac(mData.authenticationKey, DesfireCryptoUtil.ZERO_IV,
                    ArrayUtils.concat(new byte[]{constant}, mData.authenticationKeyDiversifier));
        } catch (GeneralSecurityException e) {
            throw new FatalError("Can't diversify the Aperio key", e);
        }
    }
}
