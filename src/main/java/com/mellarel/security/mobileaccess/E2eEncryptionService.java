/*
 * Performs ECIES-style encryption over P-256 for the device and for each credential's site. One
 * device key pair is created lazily by deviceKeyPair and cached. Its private half is stored in
 * preferences, wrapped with an Android Keystore AES key. Site public keys arrive as credential
 * updates through save, are stored in the same preferences under "site:" plus the credential id,
 * and are announced by onAfterSave. encrypt and decrypt build and parse the same blob layout, and
 * both derive the AES key through sharedKey.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.mellarel.rx.Observable;
import com.mellarel.rx.subjects.PublishSubject;

import org.json.JSONException;
import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * End-to-end encryption between this device, the cloud and each site, with one P-256 key pair
 * for the device and one public key per site (credential).
 * <p>
 * The "ecies-v1" format of every encrypted blob, written down here once:
 * <pre>
 *   0x01 | ephemeral public key (65 bytes, X9.62 uncompressed P-256) | nonce (12 bytes) | AES-256-GCM ciphertext and 16-byte tag
 *   AES key = SHA-256(Z | 00 00 00 01 | ephemeral public key)   (ANSI X9.63 KDF, one block; Z = ECDH shared x-coordinate)
 * </pre>
 * Data for the device (from the cloud, or encryptForInternal for local storage) is encrypted to
 * the device key; encryptForSite encrypts to the site's key. The device's private key is kept in
 * the app's preferences, AES-GCM wrapped by a key of the Android Keystore.
 */
class E2eEncryptionService implements ChildUpdateServiceDelegate {
    static final String FORMAT = "ecies-v1";
    /**
     * The first byte of every blob; decrypt rejects a blob that starts with any other value.
     */
    private static final byte VERSION = 0x01;
    /**
     * 65 = one 0x04 prefix byte, a 32-byte X and a 32-byte Y coordinate.
     */
    private static final int PUBLIC_KEY_LENGTH = 65;
    /**
     * A 12-byte GCM nonce, also used as the prefix of the wrapped device private key.
     */
    private static final int NONCE_LENGTH = 12;
    /**
     * One preferences file holds the device public key, the wrapped private key and every site
     * key.
     */
    private static final String PREFERENCES = "com.mellarel.mobileaccess.e2e";
    private static final String WRAP_KEY_ALIAS = "com.mellarel.mobileaccess.e2e.wrap";

    private final DatabaseOpener mDatabaseOpener;
    private final SharedPreferences mPreferences;
    private final SecureRandom mRandom = new SecureRandom();
    /**
     * Caches the pair after the first deviceKeyPair call, so the Keystore unwrap runs once per
     * instance.
     */
    private KeyPair mDeviceKeyPair;
    private final PublishSubject<SiteE2eKeyUpdateEvent> mSiteKeyUpdates = PublishSubject.create();
    private final PublishSubject<EncryptionError> mSiteKeyErrors = PublishSubject.create();

    /** Site keys received for a credential, and those removed. */
    static class SiteE2eKeyUpdateEvent {
        final List<SiteE2eKey> addedOrUpdatedSiteE2eKeys;
        final List<SiteE2eKey> removedSiteE2eKeys;

        SiteE2eKeyUpdateEvent(List<SiteE2eKey> addedOrUpdatedSiteE2eKeys, List<SiteE2eKey> removedSiteE2eKeys) {
            this.addedOrUpdatedSiteE2eKeys = addedOrUpdatedSiteE2eKeys;
            this.removedSiteE2eKeys = removedSiteE2eKeys;
        }
    }

    /**
     * With a null updatesService nothing is registered, so save is never driven by updates, but
     * encryption and decryption still work.
     */
    E2eEncryptionService(DatabaseOpener databaseOpener, Context context, UpdatesService updatesService) {
        mDatabaseOpener = databaseOpener;
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (updatesService != null) {
            updatesService.addChildService(this);
        }
    }

    Observable<SiteE2eKeyUpdateEvent> getSiteE2eKeyUpdates() {
        return mSiteKeyUpdates;
    }

    Observable<EncryptionError> getSiteE2eKeyErrors() {
        return mSiteKeyErrors;
    }

    /**
     * Posts this device's public key, {"publicKey": Base64 X9.62}, to the entry point's e2e key link.
     */
    Observable<Void> postE2ePublicKeyToCloud(CloudSession cloudSession, byte[] publicKey) {
        E2eFeature e2e = cloudSession.getEntrypoint().e2e;
        // A missing e2e feature or key link fails at once, without a network call.
        if (e2e == null || e2e.key == null) {
            return Observable.error(new EncryptionError("The cloud offers no link for the device key"));
        }
        try {
            // Any 2xx status yields a single null item; for example, 404 gives 4 and becomes
            // UnexpectedStatusCode(404).
            return cloudSession.post(e2e.key.href, new JSONObject().put("publicKey", Util.encodeBase64(publicKey)))
                    .flatMap(response -> response.getStatusCode() / 100 == 2
                            ? Observable.<Void>just(null)
                            : Observable.<Void>error(new CloudNetworkConnectionError.UnexpectedStatusCode(response.getStatusCode())));
        } catch (JSONException e) {
            return Observable.error(e);
        }
    }

    @Override
    public ChildServiceType getServiceType() {
        return ChildServiceType.SITE_E2E_KEYS;
    }

    @Override
    public Object save(Database database, MobileCredential credential, MobileCredentialUpdate update) {
        List<SiteE2eKey> added = new ArrayList<>();
        List<SiteE2eKey> removed = new ArrayList<>();
        // Updates apply in order, so if a batch holds two values for one credential, the later one
        // is kept and both appear in added.
        for (SiteE2eKeyUpdate keyUpdate : update.siteE2eKeys) {
            if (keyUpdate.updateType == CloudItemUpdateType.DELETE) {
                // The old key is read before removal so that the removed event can carry its
                // bytes; a DELETE with no stored key adds nothing to removed.
                byte[] old = siteKey(credential.getId());
                mPreferences.edit().remove("site:" + credential.getId()).apply();
                if (old != null) {
                    removed.add(new SiteE2eKey(credential.getId(), old));
                }
            } else if (keyUpdate.value != null) {
                setSitePublicKey(credential.getId(), keyUpdate.value);
                added.add(new SiteE2eKey(credential.getId(), keyUpdate.value));
            }
        }
        // onAfterSave casts its result to this type, so save has to return it.
        return new SiteE2eKeyUpdateEvent(added, removed);
    }

    @Override
    public void onAfterSave(MobileCredential credential, Object result) {
        SiteE2eKeyUpdateEvent event = (SiteE2eKeyUpdateEvent) result;
        if (!event.addedOrUpdatedSiteE2eKeys.isEmpty() || !event.removedSiteE2eKeys.isEmpty()) {
            mSiteKeyUpdates.onNext(event);
        }
    }

    @Override
    public void onError(MobileCredential credential, Throwable error) {
        // A credential the cloud no longer knows produces no error event; other errors are wrapped
        // as EncryptionError unless they already are one.
        if (!(error instanceof CloudNetworkConnectionError.MobileCredentialNotFound)) {
            mSiteKeyErrors.onNext(error instanceof EncryptionError ? (EncryptionError) error : new EncryptionError(error));
        }
    }

    @Override
    public void onSharedCredentialsRevoked(Collection<RevokedSharedCredential> revokedSharedCredentials) {
    }

    /**
     * @return This device's public key, X9.62 uncompressed (sent to the cloud as "e2eKey").
     */
    byte[] getOurPublicKey() throws EncryptionError {
        // The first call may create and persist the device key pair.
        return encodePoint(deviceKeyPair().getPublic());
    }

    String getDevicePublicKeyAsHex(MobileCredential credential) throws EncryptionError {
        // Produces the same 65 bytes as getOurPublicKey, written as 130 hex characters.
        return Util.byteArrayToHexString(getOurPublicKey());
    }

    /**
     * @return The site's public key of the credential as hex, or null when none is known.
     */
    String getSitePublicKeyAsHex(MobileCredential credential) {
        byte[] key = siteKey(credential.getId());
        return key == null ? null : Util.byteArrayToHexString(key);
    }

    /** Keeps the site's public key of a credential (X9.62 uncompressed P-256). */
    void setSitePublicKey(String credentialId, byte[] publicKey) {
        // Replaces any earlier key for the credential. apply writes asynchronously, but the value
        // can be read back at once.
        mPreferences.edit().putString("site:" + credentialId, Util.encodeBase64(publicKey)).apply();
    }

    void deleteKeysForCredential(MobileCredential credential) {
        mPreferences.edit().remove("site:" + credential.getId()).apply();
    }

    byte[] encryptForInternal(byte[] data) throws EncryptionError {
        // Encrypts to the device's own public key, so only decrypt on this device, with its
        // private key, can open the blob.
        return encrypt(deviceKeyPair().getPublic(), data);
    }

    byte[] encryptForSite(String credentialId, byte[] data) throws EncryptionError {
        byte[] key = siteKey(credentialId);
        if (key == null) {
            throw new EncryptionError("No site key for credential " + credentialId);
        }
        try {
            // decodePoint rejects keys that are not 65 bytes starting with 0x04; that failure
            // surfaces as EncryptionError.
            return encrypt(decodePoint(key), data);
        } catch (GeneralSecurityException e) {
            throw new EncryptionError(e);
        }
    }

    /**
     * Decrypts a blob encrypted to this device.
     *
     * @throws EncryptionError.DeserializationError when the blob is not in the ecies-v1 format.
     */
    byte[] decrypt(byte[] blob) throws EncryptionError {
        // 94 bytes is the minimum size (1 + 65 + 12 + 16), which is an empty plaintext with its
        // tag; null, shorter or wrongly versioned input fails here before any crypto runs.
        if (blob == null || blob.length < 1 + PUBLIC_KEY_LENGTH + NONCE_LENGTH + 16 || blob[0] != VERSION) {
            throw new EncryptionError.DeserializationError("Not an " + FORMAT + " blob");
        }
        try {
            byte[] ephemeral = Arrays.copyOfRange(blob, 1, 1 + PUBLIC_KEY_LENGTH);
            byte[] nonce = Arrays.copyOfRange(blob, 1 + PUBLIC_KEY_LENGTH, 1 + PUBLIC_KEY_LENGTH + NONCE_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // ECDH of the device private key with the blob's ephemeral public key gives the same
            // secret that encrypt got from the ephemeral private key and the recipient public key.
            cipher.init(Cipher.DECRYPT_MODE, sharedKey(deviceKeyPair().getPrivate(), decodePoint(ephemeral), ephemeral),
                    new GCMParameterSpec(128, nonce));
            // doFinal checks the GCM tag, so a wrong key or an altered blob throws here and
            // becomes EncryptionError.
            return cipher.doFinal(blob, 1 + PUBLIC_KEY_LENGTH + NONCE_LENGTH, blob.length - 1 - PUBLIC_KEY_LENGTH - NONCE_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new EncryptionError(e);
        }
    }

    private byte[] encrypt(PublicKey recipient, byte[] data) throws EncryptionError {
        try {
            // A fresh ephemeral pair for each call gives every blob its own AES key.
            KeyPair ephemeral = newKeyPair();
            byte[] ephemeralPoint = encodePoint(ephemeral.getPublic());
            byte[] nonce = new byte[NONCE_LENGTH];
            mRandom.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sharedKey(ephemeral.getPrivate(), recipient, ephemeralPoint),
                    new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(data);
            // The output is 78 bytes longer than the sealed data; for example, 10 bytes of data
            // become 26 sealed bytes and a 104-byte blob.
            return ByteBuffer.allocate(1 + PUBLIC_KEY_LENGTH + NONCE_LENGTH + sealed.length)
                    .put(VERSION).put(ephemeralPoint).put(nonce).put(sealed).array();
        } catch (GeneralSecurityException e) {
            throw new EncryptionError(e);
        }
    }

    private static SecretKey sharedKey(PrivateKey privateKey, PublicKey publicKey, byte[] ephemeralPoint)
            throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // generateSecret gives Z, the shared x-coordinate; hashing Z, the counter 1 and the
        // ephemeral point yields a 32-byte AES-256 key.
        digest.update(agreement.generateSecret());
        digest.update(new byte[]{0, 0, 0, 1});
        digest.update(ephemeralPoint);
        return new SecretKeySpec(digest.digest(), "AES");
    }

    private byte[] siteKey(String credentialId) {
        String stored = mPreferences.getString("site:" + credentialId, null);
        // Keys are stored as Base64 strings, so they are decoded back to the 65 raw bytes.
        return stored == null ? null : Util.decodeBase64(stored);
    }

    /** The device key pair, made and stored on first use. */
    private synchronized KeyPair deviceKeyPair() throws EncryptionError {
        if (mDeviceKeyPair != null) {
            return mDeviceKeyPair;
        }
        try {
            String publicKey = mPreferences.getString("devicePublicKey", null);
            String wrappedPrivateKey = mPreferences.getString("devicePrivateKey", null);
            // Both entries must be present; if either is missing, a new pair is generated and
            // overwrites whatever was stored.
            if (publicKey != null && wrappedPrivateKey != null) {
                byte[] wrapped = Util.decodeBase64(wrappedPrivateKey);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The wrapped value is the nonce followed by the GCM ciphertext and tag, so the
                // first 12 bytes give the IV.
                cipher.init(Cipher.DECRYPT_MODE, wrapKey(), new GCMParameterSpec(128, wrapped, 0, NONCE_LENGTH));
                byte[] pkcs8 = cipher.doFinal(wrapped, NONCE_LENGTH, wrapped.length - NONCE_LENGTH);
                mDeviceKeyPair = new KeyPair(decodePoint(Util.decodeBase64(publicKey)),
                        KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)));
            } else {
                KeyPair keyPair = newKeyPair();
                byte[] nonce = new byte[NONCE_LENGTH];
                mRandom.nextBytes(nonce);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, wrapKey(), new GCMParameterSpec(128, nonce));
                byte[] sealed = cipher.doFinal(keyPair.getPrivate().getEncoded());
                // commit writes synchronously, so the pair is stored before it is used to encrypt
                // anything.
                mPreferences.edit()
                        .putString("devicePublicKey", Util.encodeBase64(encodePoint(keyPair.getPublic())))
                        .putString("devicePrivateKey", Util.encodeBase64(ByteBuffer.allocate(NONCE_LENGTH + sealed.length)
                                .put(nonce).put(sealed).array()))
                        .commit();
                mDeviceKeyPair = keyPair;
            }
            return mDeviceKeyPair;
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new EncryptionError(e);
        }
    }

    /**
     * Loads or creates a non-exportable AES-256 GCM key in the Android Keystore under a fixed
     * alias.
     */
    private static Key wrapKey() throws GeneralSecurityException, java.io.IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore requires load(null) before any lookup.
        keyStore.load(null);
        Key key = keyStore.getKey(WRAP_KEY_ALIAS, null);
        if (key != null) {
            return key;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(WRAP_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static byte[] encodePoint(PublicKey key) {
        // The output is 0x04, then X, then Y, each padded by fixed to exactly 32 bytes.
        ECPoint point = ((ECPublicKey) key).getW();
        return ByteBuffer.allocate(PUBLIC_KEY_LENGTH).put((byte) 0x04)
                .put(fixed(point.getAffineX())).put(fixed(point.getAffineY())).array();
    }

    private static byte[] fixed(BigInteger value) {
        // toByteArray can add a leading sign byte (33 bytes) or return fewer than 32 bytes for a
        // small coordinate.
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[32];
        int length = Math.min(bytes.length, 32);
        // Copies the low bytes right-aligned; for example, 33 bytes drop their leading 0x00, and a
        // 31-byte value gets one leading zero.
        System.arraycopy(bytes, bytes.length - length, out, 32 - length, length);
        return out;
    }

    static PublicKey decodePoint(byte[] x962) throws GeneralSecurityException {
        // Only the uncompressed form is accepted; compressed 33-byte points are rejected.
        if (x962.length != PUBLIC_KEY_LENGTH || x962[0] != 0x04) {
            throw new GeneralSecurityException("Not an uncompressed P-256 point");
        }
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        // The signum of 1 reads both coordinates as unsigned, even when their top bit is set.
        ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(x962, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(x962, 33, PUBLIC_KEY_LENGTH)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
    }
}
