/*
 * Holds one Android Keystore EC key pair named from a key ID, plus one SHA256withECDSA Signature
 * initialised for signing with it. The constructor generates a fresh pair for stage "Reg" or loads
 * the existing one for "Auth". Any other stage leaves mKeyPair null and the Signature
 * uninitialised. Callers hand getSignature to a biometric prompt to unlock it, then subscribe to
 * register or authenticate, which feed that same Signature to FidoAssertionBuilder. Keystore
 * access is asserted to run on a worker thread.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import com.mellarel.rx.Observable;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FidoEngine {
  private static final Logger LOG = LoggerFactory.getLogger(FidoEngine.class);

  /**
   * Null unless the stage was "Reg" or "Auth"; register reports an error in that case.
   */
  KeyPair mKeyPair;
  final Context context;

  private final FidoAuthenticatorParams mAuthenticatorParams;
  private final String mFinalChallengeParams;
  private final byte[] mKeyID;
  /**
   * This single instance is used both by the prompt and by the assertion builder, so the builder
   * signs with whatever the prompt authorised.
   */
  private final Signature signature;

  FidoEngine(
      Context context,
      FidoAuthenticatorParams authenticatorParams,
      String finalChallengeParams,
      byte[] keyID,
      String stage)
      throws GeneralSecurityException {
    // Construction may create or read keystore entries, so it is rejected on the main thread.
    Utils.verifyWorkerThread();
    this.context = context;
    mAuthenticatorParams = authenticatorParams;
    mFinalChallengeParams = finalChallengeParams;
    mKeyID = keyID;
    try {
      signature = java.security.Signature.getInstance("SHA256withECDSA");
    } catch (NoSuchAlgorithmException e) {
      // We only support SHA256withECDSA.
      throw new FatalError("We only support SHA256withECDSA");
    }

    // Stage names are compared exactly and case-sensitively.
    if (stage.equals("Reg")) {
      mKeyPair =
          generateKeyPair(
              context, getKeyName(), mAuthenticatorParams.isUserAuthenticationRequired);
      signature.initSign(mKeyPair.getPrivate());
    } else if (stage.equals("Auth")) {
      // loadKeyPair throws if the alias is missing, so construction fails rather than leaving a
      // null key.
      KeyPair keyPair = loadKeyPair(getKeyName());
      signature.initSign(keyPair.getPrivate());
      mKeyPair = keyPair;
    }
  }

  public Signature getSignature() {
    return signature;
  }

  Observable<String> register(long registrationCount) {
    return Observable.create(
        subscriber -> {
          // Guards engines built with a stage other than "Reg".
          if (mKeyPair == null) {
            subscriber.onError(new AuthenticatorException("Key pair not generated", null));
            return;
          }
          try {
            String result =
                FidoAssertionBuilder.buildRegAssertion(
                    mAuthenticatorParams.aaid,
                    mAuthenticatorParams.version,
                    mAuthenticatorParams.authenticationAlgorithm,
                    mAuthenticatorParams.publicKeyEncoding,
                    mFinalChallengeParams,
                    mKeyID,
                    mKeyPair.getPublic(),
                    signature,
                    registrationCount);
            // Emits a single assertion and completes; security and assertion failures are wrapped
            // as AuthenticatorException.
            subscriber.onNext(result);
            subscriber.onCompleted();
          } catch (GeneralSecurityException | FidoAuthenticationException e) {
            subscriber.onError(new AuthenticatorException("Registration failed", e));
          }
        });
  }

  /**
   * Deregister (i.e., delete key from key store).
   *
   * @return an observable
   */
  Observable<Void> deregister() {
    return Observable.create(
        subscriber -> {
          try {
            // Checked inside the subscriber because deletion happens at subscription time, on the
            // subscriber's scheduler.
            Utils.verifyWorkerThread();
            deleteEntry(getKeyName());
            subscriber.onNext(null);
            subscriber.onCompleted();
          } catch (GeneralSecurityException e) {
            subscriber.onError(new AuthenticatorException("Deregister failed", e));
          }
        });
  }

  /**
   * Perform authentication and return assertion
   *
   * @return an observable
   */
  Observable<String> authenticate(long signCount) {
    return Observable.create(
        subscriber -> {
          try {
            String assertion =
                FidoAssertionBuilder.buildAuthAssertion(
                    mAuthenticatorParams.aaid,
                    mAuthenticatorParams.version,
                    mAuthenticatorParams.authenticationAlgorithm,
                    mFinalChallengeParams,
                    mKeyID,
                    signature,
                    signCount);
            subscriber.onNext(assertion);
            subscriber.onCompleted();
          } catch (GeneralSecurityException | FidoAuthenticationException e) {
            subscriber.onError(new AuthenticatorException("Authentication failed", e));
          }
        });
  }

  /**
   * The key ID is read as a base64url string and decoded; for example, generateKeyID("a","b","c")
   * gives "YWJj", which decodes back to "abc". A key ID that is not valid base64url is used as is.
   */
  String getKeyName() {
    try {
      return new String(Base64.decodeBase64UrlSafe((new String(mKeyID))));
    } catch (IllegalArgumentException e) {
      return new String(mKeyID);
    }
  }

  /**
   * The three parts are joined with no separator, UTF-8 encoded, then base64url encoded, and the
   * resulting text is returned as UTF-8 bytes.
   */
  static byte[] generateKeyID(
      String accountIdentifier, String applicationIdentifier, String keyIdentifier) {
    return (Base64.encodeBase64UrlSafe(
            (accountIdentifier + applicationIdentifier + keyIdentifier)
                .getBytes(FidoAssertionBuilder.UTF8))
        .getBytes(FidoAssertionBuilder.UTF8));
  }

  private static KeyPair generateKeyPair(
      Context context, String alias, boolean isUserAuthenticationRequired)
      throws GeneralSecurityException {
    Utils.verifyWorkerThread();
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    try {
      keyStore.load(null);
    } catch (IOException e) {
      throw new GeneralSecurityException(e);
    }

    // Any existing entry under the alias is removed first, so re-registering replaces the old key.
    keyStore.deleteEntry(alias);

    KeyPairGenerator keyGen =
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");

    // Keys are for signing and verifying with SHA-256, and stay valid when new biometrics are
    // enrolled.
    KeyGenParameterSpec.Builder parameterSpecBuilder =
        new KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
            .setInvalidatedByBiometricEnrollment(false)
            .setDigests(KeyProperties.DIGEST_SHA256);
    // When set, the private key cannot sign until the user has authenticated.
    if (isUserAuthenticationRequired) {
      parameterSpecBuilder.setUserAuthenticationRequired(true);
    }
    // StrongBox is not supported before API 28.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        && context.getPackageManager().hasSystemFeature("android.hardware.strongbox_keystore")) {
      // StrongBox is tried first when the device has it; any exception drops back to the default
      // backing with the same builder.
      parameterSpecBuilder.setIsStrongBoxBacked(true);
      try {
        keyGen.initialize(parameterSpecBuilder.build());
        return keyGen.generateKeyPair();
      } catch (Exception e) {
        // Now retry generation without StrongBox.
        parameterSpecBuilder.setIsStrongBoxBacked(false);
      }
    }
    // Reached when StrongBox is absent, the API level is below 28, or StrongBox generation failed.
    keyGen.initialize(parameterSpecBuilder.build());
    return keyGen.generateKeyPair();
  }

  static KeyPair loadKeyPair(String alias) throws GeneralSecurityException {
    Utils.verifyWorkerThread();
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    try {
      keyStore.load(null);
    } catch (IOException e) {
      throw new GeneralSecurityException(e);
    }

    KeyStore.PrivateKeyEntry entry =
        (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias /* key name */, null /* protParam */);

    if (entry == null) {
      // A missing entry is reported as a permanently invalidated key, a GeneralSecurityException
      // subtype, so callers handle it like other key errors.
      throw new KeyPermanentlyInvalidatedException("Failed to load key");
    }
    PrivateKey privateKey = entry.getPrivateKey();
    // The public key comes from the certificate that the keystore stores with the entry.
    PublicKey publicKey = entry.getCertificate().getPublicKey();

    return new KeyPair(publicKey, privateKey);
  }

  private static void deleteEntry(String alias) throws GeneralSecurityException {
    Utils.verifyWorkerThread();
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    try {
      keyStore.load(null);
    } catch (IOException e) {
      throw new GeneralSecurityException(e);
    }
    keyStore.deleteEntry(alias);
  }
}
