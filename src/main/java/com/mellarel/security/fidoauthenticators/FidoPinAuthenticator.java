/*
 * Drives the PIN-protected authenticator. Registration and authentication each open a host UI
 * activity and run the PIN flow of FidoPinAuthenticationManager on the main thread. Where an
 * engine step follows, it runs on a new thread and the result comes back on the Android main
 * thread. Stored key handles are protected by two keystore keys found by fixed aliases, an AES
 * encryptor key and an HMAC key, which each encrypt and decrypt path here fetches through Utils.
 * Before any PIN prompt, authentication decrypts the stored key handle, increments its sign count
 * and writes it back through the ASM. Each flow keeps the started activity in a Ref so it can be
 * finished when the subscription ends.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import com.mellarel.rx.Observable;
import com.mellarel.rx.schedulers.Schedulers;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FidoPinAuthenticator {

  private static final Logger LOG = LoggerFactory.getLogger(FidoPinAuthenticator.class);

  /**
   * Identifies this authenticator to the ASM when key handles are updated, and is appended to both
   * keystore aliases below so the keys belong to this authenticator alone.
   */
  static final String AAID_STRING = "0041#A006";
  private static final String HMAC_ALIAS = "HMAC-" + AAID_STRING;
  private static final String KEYHANDLE_ENCRYPTOR_ALIAS = "KeyhandleEncryptor-" + AAID_STRING;
  /**
   * Cipher transformation passed to every Utils encrypt and decrypt call for key handles; both
   * sides must use the same value for stored handles to decrypt.
   */
  private static final String AES_TRANSFORMATION = "AES/CBC/PKCS7Padding";

  static final FidoAuthenticatorParams authenticatorParams = new FidoAuthenticatorParams(
    AAID_STRING.getBytes(FidoAssertionBuilder.UTF8),
    (short) 1,
    FidoAuthenticationAlgorithm.ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW,
    FidoPublicKeyEncoding.ALG_KEY_ECC_X962_RAW,
    false);

    /**
     * Registers a new PIN credential in order: check the registration packet, run the two-entry
     * PIN creation, register with the engine using the verified count, then emit the engine
     * response with the encrypted key handle and a freshly signed count packet.
     */
    static Observable<FidoRegistrationAndMetadata> register(FidoEngine fidoEngine,
                                                            TitleAndDescription titleAndDescription,
                                                            String username, String registrationPacket) {
        // Holds the host activity once it starts so the unsubscribe hook can finish it; it stays
        // null if the subscription ends before the activity appears.
        Ref<FidoUiHostActivity> activityRef = new Ref<>(null);
        final SecretKey hmac;
        try {
            // A failure to load the HMAC key ends registration with that exception before any UI
            // is shown.
            hmac = Utils.getHmacKey(HMAC_ALIAS);
        } catch (Exception e) {
            LOG.error("Failed to obtain HMAC key", e);
            return Observable.error(e);
        }

        long registrationCount;
        // A packet of exactly "1" is taken as a count of 1 without HMAC verification; any other
        // packet must verify, and a result below 1 means it did not, so a tampered packet yields
        // an error instead of a registration.
        if(registrationPacket.equals("1"))
            registrationCount = 1;
        else
            registrationCount = Utils.verifyAndReturnRegistrationCount(hmac, registrationPacket);
        if (registrationCount < 1) {
            // The registration packet could not be verified
            return Observable.error(new AuthenticatorException("HMAC verification failed!", null));
        }
        // Signs the count again to build the packet returned with the registration; a null result
        // aborts before the UI starts.
        final String registrationPacket1 = Utils.getRegistrationCountPacket(registrationCount, hmac);
        if(registrationPacket1 == null)
            return Observable.error(new AuthenticatorException("Failed to get HMAC verification packet!", null));
        return FidoUiHostActivity.start(fidoEngine.context)
                .flatMap(activity -> {
                    Utils.verifyMainThread();
                    activityRef.set(activity);
                    final FidoPinAuthenticationManager pinAuthenticationManager = new FidoPinAuthenticationManager(
                            activity, titleAndDescription.getTitle(),
                            titleAndDescription.getDescription(), fidoEngine.getKeyName());
                    if (pinAuthenticationManager.canRegister()) {
                        return pinAuthenticationManager.register(username);
                    } else {
                        return Observable.error(new FidoRegistrationException("PIN registration not available"));
                    }
                }).observeOn(Clock.wrap(Schedulers.newThread()))
                .flatMap(keyHandle -> fidoEngine.register(registrationCount)
                                .map(fidoRegistrationResponse -> {
                                    try {
                                        // Encrypts the packed PIN key handle with the AES
                                        // encryptor key and the HMAC key, both looked up again
                                        // here off the main thread.
                                        final EncryptedKeyHandle encryptedKeyHandle = Utils.encrypt(keyHandle.getBytePacket(),
                                                Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS),
                                                AES_TRANSFORMATION,
                                                Utils.getHmacKey(HMAC_ALIAS));
                                        // The count packet built before the UI started is returned
                                        // for storage, not the incoming packet.
                                        return new FidoRegistrationAndMetadata(fidoRegistrationResponse, encryptedKeyHandle.getBase64UrlSafe(),registrationPacket1);
                                    } catch (Exception e) {
                                        LOG.error("Failed to encrypt key handle", e);
                                        return null;
                                    }
                                })
                ).observeOn(Clock.wrap(AndroidMainThreadScheduler.getInstance()))
                .doOnUnsubscribe(() -> {
                    FidoUiHostActivity activity = activityRef.get();
                    if (activity != null) {
                        // Finishes the host activity with code 200 when the subscription is torn
                        // down, so the activity does not outlive the flow.
                        activity.finish(200);
                    }
                });
    }

    /**
     * Authenticates with a stored key handle; decryption and the sign count update run
     * synchronously on the calling thread, so failures there are thrown rather than emitted.
     */
    static Observable<String> authenticate(FidoEngine fidoEngine,
                                           FidoASMPersistenceKeyHandle keyHandle,
                                           FidoASM asm,
                                           TitleAndDescription titleAndDescription,
                                           String appID) throws Exception {

        Ref<FidoUiHostActivity> activityRef = new Ref<>(null);
        FidoASMUnwrappedKeyHandle unwrappedKeyHandle = Utils.decryptKeyHandle(keyHandle,
                Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS),
                AES_TRANSFORMATION,
                Utils.getHmacKey(HMAC_ALIAS));

        // The sign count is incremented and stored before the prompt is launched
        unwrappedKeyHandle.incrementSignCount();

        // Re-encrypts the handle with the incremented count and stores it through the ASM before
        // the prompt, so the stored count stays advanced even if the user cancels or enters a
        // wrong PIN.
        EncryptedKeyHandle encryptedKeyHandle = getEncryptedKeyHandle(unwrappedKeyHandle);
        asm.updateKeyHandle(fidoEngine.context, AAID_STRING, appID, keyHandle.keyID,
                            encryptedKeyHandle.getBase64UrlSafe());

        return FidoUiHostActivity.start(fidoEngine.context)
                .flatMap(activity -> {
            Utils.verifyMainThread();
            activityRef.set(activity);
            FidoPinAuthenticationManager pinAuthenticationManager = new FidoPinAuthenticationManager(
                    activity,
                    titleAndDescription.getTitle(),
                    titleAndDescription.getDescription(), fidoEngine.getKeyName());
            // Emits once the PIN matches; the engine then signs with the already incremented sign
            // count.
            return pinAuthenticationManager.authenticate(unwrappedKeyHandle, asm, keyHandle.keyID, appID);
        })
                .observeOn(Clock.wrap(Schedulers.newThread()))
                .flatMap(__ -> fidoEngine.authenticate(unwrappedKeyHandle.getSignCount()))
                .observeOn(Clock.wrap(AndroidMainThreadScheduler.getInstance()))
                .doOnUnsubscribe(() -> {
                    Utils.verifyMainThread();
                    FidoUiHostActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.finish(200);
                    }
                });
    }

    /**
     * Variant taking a Context: it decrypts the key handle on a new thread, turns any failure
     * there into a protocol error, and emits with no engine call once the PIN matches.
     */
    static Observable<Void> authenticate(Context context,
                                         FidoASMPersistenceKeyHandle keyHandle,
                                         FidoASM asm,
                                         TitleAndDescription titleAndDescription,
                                         String appID) {
        Ref<FidoUiHostActivity> activityRef = new Ref<>(null);

        // Deferring makes the decryption and the ASM update happen once per subscription, on the
        // new thread chosen by subscribeOn below.
        return Observable.defer(() -> {
            FidoASMUnwrappedKeyHandle unwrappedKeyHandle;
            // Assume this is called from off the UI thread
            Utils.verifyWorkerThread();
            try {
                unwrappedKeyHandle = Utils.decryptKeyHandle(keyHandle,
                        Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS),
                        AES_TRANSFORMATION,
                        Utils.getHmacKey(HMAC_ALIAS));

                // The sign count is incremented and stored before the prompt is launched
                unwrappedKeyHandle.incrementSignCount();

                EncryptedKeyHandle encryptedKeyHandle = getEncryptedKeyHandle(unwrappedKeyHandle);
                asm.updateKeyHandle(context, AAID_STRING, appID, keyHandle.keyID,
                                    encryptedKeyHandle.getBase64UrlSafe());
            } catch (Exception e) {
                // Decrypt, keystore and storage failures all become the same PROTOCOL_ERROR, with
                // the cause attached.
                return Observable.error(new FidoUAFException(FidoUAFErrorCode.PROTOCOL_ERROR, "Failed to decrypt key handle", e));
            }
            return Observable.just(unwrappedKeyHandle);
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidMainThreadScheduler.getInstance())
                .flatMap(unwrappedKeyHandle ->
                        FidoUiHostActivity.start(context)
                                .flatMap(activity -> {
                                    Utils.verifyMainThread();
                                    activityRef.set(activity);
                                    // The key name comes from decoding the key ID; the manager
                                    // constructor drops its first 12 characters, so the decoded
                                    // name needs at least 12 characters.
                                    String keyName = new String(Base64.decodeBase64UrlSafe(keyHandle.keyID));
                                    FidoPinAuthenticationManager pinAuthenticationManager = new FidoPinAuthenticationManager(
                                            activity, titleAndDescription.getTitle(),
                                            titleAndDescription.getDescription(), keyName);
                                    return pinAuthenticationManager.authenticate(unwrappedKeyHandle, asm, keyHandle.keyID, appID);
                                })
                                .doOnNext(__ -> {
                                    // Finishes the activity without a result code as soon as
                                    // authentication succeeds, before the unsubscribe hook runs.
                                    FidoUiHostActivity activity = activityRef.get();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                })
                                .observeOn(Clock.wrap(AndroidMainThreadScheduler.getInstance()))
                                .doOnUnsubscribe(() -> {
                                    FidoUiHostActivity activity = activityRef.get();
                                    if (activity != null) {
                                        activity.finish(200);
                                    }
                                })
                );
    }

    /**
     * Deregisters the engine credential first and removes legacy PIN preferences only when that
     * emits. The 12-character prefix is stripped here because the manager's static deregister uses
     * the name as given, matching the keys its constructor builds.
     */
    static Observable<Void> deregister(FidoEngine fidoEngine) {
        Utils.verifyWorkerThread();
        return fidoEngine.deregister()
                // We can only execute the deregister method if the ecdsa deregister succeeds
                .doOnNext(aVoid -> FidoPinAuthenticationManager
                        .deregister(fidoEngine.getKeyName().substring(12), fidoEngine.context));
    }

    /**
     * Encrypts a key handle for this implementation with the correct aliases.
     * Used during migration step as well as during Authentication
     *
     * @param unwrappedKeyHandle The unwrapped key handle to encrypt
     * @return the encrypted key handle.
     * @throws Exception if the KeyStore cannot be found or Encryption fails
     */
    public static EncryptedKeyHandle getEncryptedKeyHandle(FidoASMUnwrappedKeyHandle unwrappedKeyHandle) throws Exception {

        Utils.verifyWorkerThread();

        // Get the key handle encryptor and hmac key from the key store
        final SecretKey keyHandleEncryptor = Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS);

        // Both keys use the same aliases as the decrypt paths, so a handle encrypted here can be
        // read back by Utils.decryptKeyHandle.
        final SecretKey hmac = Utils.getHmacKey(HMAC_ALIAS);

        // Get encrypted key handle
        return Utils.encrypt(unwrappedKeyHandle.getBytePacket(), keyHandleEncryptor, AES_TRANSFORMATION, hmac);
    }

    /**
     * Decrypts an array of Persistence Key Handles
     * Use with Caution: Only To Be Called on Non UI thread
     */
    public static KeyIDAndUsername[] getDecryptedKeyAndUsernames(FidoASMPersistenceKeyHandle[] keyHandles) throws Exception {

        // Each key is looked up once here and passed to Utils to decrypt the whole array.
        Utils.verifyWorkerThread();

        // Get the key handle encryptor and hmac key from the key store
        final SecretKey keyHandleEncryptor = Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS);

        final SecretKey hmac = Utils.getHmacKey(HMAC_ALIAS);

        // Decrypt the key handles
        return Utils.getDecryptedKeyAndUsernames(keyHandles, keyHandleEncryptor, AES_TRANSFORMATION, hmac);
    }

}
