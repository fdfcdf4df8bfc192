/*
 * Runs FIDO registration and authentication behind a biometric prompt. Each flow starts a host
 * activity, builds a prompt on the main thread, and uses the prompt to unlock the engine's
 * Signature. It then moves to a new thread, where FidoEngine builds the assertion, and returns to
 * the main thread. Unsubscribing finishes the activity. Stored key handles are encrypted with a
 * keystore key, and the HMAC key is also passed in; the aliases of both keys are built from the
 * AAID string. Authentication decrypts the stored handle, bumps its sign count and writes it back
 * before any prompt is shown.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import com.mellarel.rx.Observable;
import com.mellarel.rx.schedulers.Schedulers;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FidoBiometricAuthenticator {

  /**
   * The AAID feeds both key aliases and the aaid bytes in authenticatorParams, so changing it
   * orphans existing keys and stored handles.
   */
  static final String AAID_STRING = "0041#A004";

  /**
   * Every encrypt and decrypt call here uses this same transformation, so handles written by one
   * flow can be read by another.
   */
  private static final String AES_TRANSFORMATION = "AES/CBC/PKCS7Padding";
  private static final String HMAC_ALIAS = "HMAC-" + AAID_STRING;
  private static final String KEYHANDLE_ENCRYPTOR_ALIAS =
      "KeyhandleEncryptor-" + AAID_STRING;

  private static final Logger LOG = LoggerFactory.getLogger(FidoBiometricAuthenticator.class);

  /**
   * Shared by every engine built for this authenticator: UTF-8 AAID bytes, version 2, raw P-256
   * ECDSA SHA-256 signing and raw X9.62 public keys.
   */
  static final FidoAuthenticatorParams authenticatorParams =
      new FidoAuthenticatorParams(
          AAID_STRING.getBytes(FidoAssertionBuilder.UTF8),
          (short) 2,
          FidoAuthenticationAlgorithm.ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW,
          FidoPublicKeyEncoding.ALG_KEY_ECC_X962_RAW,
          true);

  static Observable<FidoRegistrationAndMetadata> register(
      FidoEngine fidoEngine,
      TitleAndDescription titleAndDescription,
      String fidoKeyId,
      String registrationChallenge) {
    // The HMAC key is fetched first, so a keystore failure returns an error observable before any
    // activity is started.
    SecretKey hmacKey;
    try {
      hmacKey = Utils.getHmacKey(HMAC_ALIAS);
    } catch (Exception e) {
      LOG.error("Failed to obtain HMAC key", e);
      return Observable.error(e);
    }

    long registrationCount;

    // A challenge of exactly "1" is a first registration with count 1 and skips HMAC verification;
    // every other value must pass verification.
    if (registrationChallenge.equals("1")) {
      registrationCount = 1;
    } else {
      // verify the HMAC-protected registration count and extract it
      registrationCount = Utils.verifyAndReturnRegistrationCount(hmacKey, registrationChallenge);
    }

    // A count below 1 is treated as failed verification, for example 0 or a negative value.
    if (registrationCount < 1) {
      return Observable.error(
          new AuthenticatorException("HMAC verification failed!", null /* cause */));
    }
    // The count is re-packed with the HMAC key for the metadata; null means packing failed.
    String registrationCountForMetadata =
        Utils.getRegistrationCountPacket(registrationCount, hmacKey);
    if (registrationCountForMetadata == null) {
      return Observable.error(
          new AuthenticatorException("Failed to get HMAC verification packet!", null));
    }
    // The activity arrives asynchronously, so this holder lets the unsubscribe hook reach it; it
    // stays null if start never emits, and then finish is skipped.
    final Ref<FidoUiHostActivity> uiHostActivityRef = new Ref<>(null);
    return FidoUiHostActivity.start(fidoEngine.context)
        .flatMap(
            fidoUiHostActivity -> {
              Utils.verifyMainThread();
              uiHostActivityRef.set(fidoUiHostActivity);
              FidoBiometricAuthenticationManager biometricAuthenticationManager =
                  new FidoBiometricAuthenticationManager(
                      fidoUiHostActivity,
                      titleAndDescription.getTitle(),
                      titleAndDescription.getDescription());
              // Availability is checked before prompting, so an unsupported device errors without
              // touching the Signature.
              if (!biometricAuthenticationManager.canAuthenticate()) {
                return Observable.error(
                    new FidoRegistrationException("Biometric registration not available"));
              }
              // The prompt authorises the engine's Signature; unsubscribing cancels a prompt that
              // is still showing.
              return biometricAuthenticationManager
                  .authenticate(fidoEngine.getSignature())
                  .doOnUnsubscribe(biometricAuthenticationManager::cancelAuthentication);
            })
        .observeOn(Clock.wrap(Schedulers.newThread()))
        .flatMap(authenticationResult -> fidoEngine.register(registrationCount))
        .map(
            assertion -> {
              // fidoKeyId is packed into a key-handle packet, encrypted, and returned
              // base64url-encoded with the assertion and count packet.
              FidoASMUnwrappedKeyHandle unwrappedKeyHandle =
                  new FidoASMUnwrappedKeyHandle(fidoKeyId);
              EncryptedKeyHandle encryptedKeyHandle;
              try {
                encryptedKeyHandle =
                    Utils.encrypt(
                        unwrappedKeyHandle.getBytePacket(),
                        Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS),
                        AES_TRANSFORMATION,
                        hmacKey);
                return new FidoRegistrationAndMetadata(
                    assertion, encryptedKeyHandle.getBase64UrlSafe(), registrationCountForMetadata);
              } catch (Exception e) {
                LOG.error("Failed to encrypt key handle", e);
                return null;
              }
            })
        .observeOn(Clock.wrap(AndroidMainThreadScheduler.getInstance()))
        .doOnUnsubscribe(
            () -> {
              // Runs on unsubscribe, including after completion, and closes the host activity with
              // finish(200L).
              FidoUiHostActivity activity = uiHostActivityRef.get();
              if (activity != null) {
                activity.finish(200L);
              }
            });
  }

  /**
   * Attempt to authenticate the specified keyHandle with biometric verification.
   *
   * @param fidoEngine Fido engine with signature initialised
   * @param keyHandle The keyhandle
   * @return an observable containing the assertion
   */
  static Observable<String> authenticate(
      FidoEngine fidoEngine,
      FidoASMPersistenceKeyHandle keyHandle,
      FidoASM fidoASM,
      TitleAndDescription titleAndDescription,
      String appID) {

    // Both keys are looked up and the handle decrypted before any UI, so any failure ends as an
    // error observable.
    FidoASMUnwrappedKeyHandle decryptedKeyHandle;
    try {
      decryptedKeyHandle =
          Utils.decryptKeyHandle(
              keyHandle,
              Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS),
              AES_TRANSFORMATION,
              Utils.getHmacKey(HMAC_ALIAS));
    } catch (Exception e) {
      LOG.error("Failed to decrypt keyhandle!");
      return Observable.error(e);
    }

    // The count is bumped and persisted before the prompt. The stored count therefore advances
    // even if the user cancels or the prompt fails.
    decryptedKeyHandle.incrementSignCount();

    EncryptedKeyHandle updatedEncryptedKeyHandle;
    try {
      // Re-encrypted with the same keys and transformation as at registration.
      updatedEncryptedKeyHandle = getEncryptedKeyHandle(decryptedKeyHandle);
    } catch (Exception e) {
      LOG.error("Failed to encrypt key handle");
      return Observable.error(e);
    }
    // Overwrites the stored handle for keyHandle.keyID under this AAID and appID.
    fidoASM.updateKeyHandle(
        fidoEngine.context,
        AAID_STRING,
        appID,
        keyHandle.keyID,
        updatedEncryptedKeyHandle.getBase64UrlSafe());

    final Ref<FidoUiHostActivity> uiHostActivityRef = new Ref<>(null);
    return FidoUiHostActivity.start(fidoEngine.context)
        .flatMap(
            fidoUiHostActivity -> {
              Utils.verifyMainThread();
              uiHostActivityRef.set(fidoUiHostActivity);
              FidoBiometricAuthenticationManager biometricAuthenticationManager =
                  new FidoBiometricAuthenticationManager(
                      fidoUiHostActivity,
                      titleAndDescription.getTitle(),
                      titleAndDescription.getDescription());
              if (!biometricAuthenticationManager.canAuthenticate()) {
                return Observable.error(
                    new FidoAuthenticationException(
                        "Biometric authentication not available",
                        FidoASMStatusCode.UAF_ASM_STATUS_ACCESS_DENIED));
              }
              // The pattern matches register: the prompt unlocks the Signature, and the new thread
              // then signs with the already incremented count.
              return biometricAuthenticationManager
                  .authenticate(fidoEngine.getSignature())
                  .doOnUnsubscribe(biometricAuthenticationManager::cancelAuthentication);
            })
        .observeOn(Clock.wrap(Schedulers.newThread()))
        .flatMap(
            authenticationResult -> fidoEngine.authenticate(decryptedKeyHandle.getSignCount()))
        .observeOn(Clock.wrap(AndroidMainThreadScheduler.getInstance()))
        .doOnUnsubscribe(
            () -> {
              // Unlike register's hook, this one asserts that it runs on the main thread, which
              // the preceding observeOn provides.
              Utils.verifyMainThread();
              FidoUiHostActivity activity = uiHostActivityRef.get();
              if (activity != null) {
                activity.finish(200L);
              }
            });
  }

  /**
   * Verifies the user only: the prompt is shown without a Signature, and its result is emitted as
   * Void.
   */
  static Observable<Void> authenticate(Context context, TitleAndDescription titleAndDescription) {
    final Ref<FidoUiHostActivity> uiHostActivityRef = new Ref<>(null);
    return FidoUiHostActivity.start(context)
        .flatMap(
            fidoUiHostActivity -> {
              Utils.verifyMainThread();
              uiHostActivityRef.set(fidoUiHostActivity);
              FidoBiometricAuthenticationManager biometricAuthenticationManager =
                  new FidoBiometricAuthenticationManager(
                      fidoUiHostActivity,
                      titleAndDescription.getTitle(),
                      titleAndDescription.getDescription());
              if (!biometricAuthenticationManager.canAuthenticate()) {
                return Observable.error(
                    new FidoAuthenticationException(
                        "Biometric authentication not available",
                        FidoASMStatusCode.UAF_ASM_STATUS_ACCESS_DENIED));
              }
              return biometricAuthenticationManager
                  .authenticate()
                  .doOnUnsubscribe(biometricAuthenticationManager::cancelAuthentication);
            })
        .doOnNext(
            authenticationResult -> {
              // On success the activity is closed at once with finish(); the unsubscribe hook
              // below calls finish(200L) on the same reference later.
              Utils.verifyMainThread();
              FidoUiHostActivity activity = uiHostActivityRef.get();
              if (activity != null) {
                activity.finish();
              }
            })
        .doOnUnsubscribe(
            () -> {
              FidoUiHostActivity activity = uiHostActivityRef.get();
              if (activity != null) {
                activity.finish(200L);
              }
            });
  }

  static Observable<Void> deregister(FidoEngine fidoEngine) {
    // The check runs when deregister is called, not when the returned observable is subscribed.
    Utils.verifyWorkerThread();
    return fidoEngine.deregister();
  }

  /**
   * Uses the same alias and transformation as register, so handles encrypted here decrypt in
   * authenticate.
   */
  public static EncryptedKeyHandle getEncryptedKeyHandle(FidoASMUnwrappedKeyHandle keyHandle)
      throws Exception {
    return Utils.encrypt(
        keyHandle.getBytePacket(),
        Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS),
        AES_TRANSFORMATION,
        Utils.getHmacKey(HMAC_ALIAS));
  }

  /**
   * Decrypts a batch of stored handles with the shared keys; a failed key lookup throws before any
   * decryption.
   */
  public static KeyIDAndUsername[] getDecryptedKeyAndUsernames(
      FidoASMPersistenceKeyHandle[] persistenceKeyHandles) throws Exception {
    return Utils.getDecryptedKeyAndUsernames(
        persistenceKeyHandles,
        Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS),
        AES_TRANSFORMATION,
        Utils.getHmacKey(HMAC_ALIAS));
  }
}
