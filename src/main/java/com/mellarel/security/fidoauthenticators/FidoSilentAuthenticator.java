/*
 * Registers, authenticates and deregisters for one fixed authenticator ID by wrapping a
 * FidoEngine, and keeps key handles only in encrypted form. register checks or seeds a
 * registration count with an HMAC key, asks the engine to register, then encrypts the supplied key
 * handle. authenticate decrypts a stored key handle, raises its sign count, re-encrypts it and
 * writes it back through the ASM before asking the engine to sign with the new count. Both key
 * aliases come from the same ID, and all encryption and decryption here uses those two keys and
 * the one AES transformation.
 */
package com.mellarel.security.fidoauthenticators;

import com.mellarel.rx.Observable;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the Silent Authenticator
 */
class FidoSilentAuthenticator
{
    /**
     * Authenticator ID used in both key aliases, as UTF-8 bytes in authenticatorParams, and as the
     * AAID passed to asm.updateKeyHandle.
     */
    private static final String AAID_STRING = "0041#A003";

    private static final Logger LOG = LoggerFactory.getLogger(FidoSilentAuthenticator.class);

    private static final String HMAC_ALIAS = "HMAC-" + AAID_STRING;

    private static final String KEYHANDLE_ENCRYPTOR_ALIAS = "KeyhandleEncryptor-" + AAID_STRING;

    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS7Padding";

    /**
     * Fixed parameters built from the ID bytes, ECDSA over P-256 with SHA-256 in raw form and raw
     * X9.62 public keys; the other positional values take their meaning from
     * FidoAuthenticatorParams.
     */
    static final FidoAuthenticatorParams authenticatorParams = new FidoAuthenticatorParams(
            AAID_STRING.getBytes(FidoAssertionBuilder.UTF8), (short) 1,
            FidoAuthenticationAlgorithm.ALG_SIGN_SECP256R1_ECDSA_SHA256_RAW, FidoPublicKeyEncoding.ALG_KEY_ECC_X962_RAW,
            false);


    /**
     * Every failure before the engine call comes back as an error observable rather than a thrown
     * exception. The challenge "1" starts a fresh registration at count 1 with no HMAC check; any
     * other challenge must be a count packet that verifies against the HMAC key.
     */
    static Observable<FidoRegistrationAndMetadata> register(FidoEngine fidoEngine, String keyHandle, String challenge)
    {
        SecretKey hmacKey;
        try
        {
            hmacKey = Utils.getHmacKey(HMAC_ALIAS);
        }
        catch (Exception e)
        {
            LOG.error("Failed to obtain HMAC key", e);
            return Observable.error(e);
        }

        long initialCount;
        if(challenge.equals("1"))
        {
            initialCount = 1;
        }
        else
        {
            initialCount = Utils.verifyAndReturnRegistrationCount(hmacKey, challenge);
        }

        // for a valid registration count begin at 1
        // a count of 0 indicates tampering
        if(initialCount < 1)
        {
            return Observable.error(new AuthenticatorException("HMAC verification failed!", null));
        }
        else
        {
            // produce the registration count packet that this method will return
            String newCount = Utils.getRegistrationCountPacket(initialCount, hmacKey);

            // A null count packet ends the call with an error before the engine is asked to
            // register.
            if (newCount == null)
            {
                return Observable.error(new AuthenticatorException("Failed to get HMAC verification packet!", null));
            }

            // The engine registers with the same starting count that was packed into newCount.
            return fidoEngine.register(initialCount).map(result ->
            {
                FidoASMUnwrappedKeyHandle unwrappedKeyHandle = new FidoASMUnwrappedKeyHandle(keyHandle);
                try
                {
                    // encrypt the key handle
                    EncryptedKeyHandle encryptedKeyHandle = Utils.encrypt(unwrappedKeyHandle.getBytePacket(),
                            Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS), AES_TRANSFORMATION,
                            Utils.getHmacKey(HMAC_ALIAS));

                    // return the registration result with the safe encoded encrypted key handle and the count packet
                    return new FidoRegistrationAndMetadata(result, encryptedKeyHandle.getBase64UrlSafe(), newCount);
                }
                catch (Exception e)
                {
                    LOG.error("Failed to encrypt key handle", e);
                    // An encryption failure here emits a null element rather than a stream error,
                    // so subscribers must allow for a null result.
                    return null;
                }
            });
        }
    }

    /**
     * Order matters: the handle is decrypted, its sign count incremented, re-encrypted and saved
     * through the ASM before the engine signs, so the stored handle already carries the count the
     * engine receives. A decrypt or encrypt failure returns an error observable before anything is
     * written back.
     */
    static Observable<String> authenticate(FidoEngine fidoEngine, FidoASMPersistenceKeyHandle keyHandle, FidoASM asm, String appID)
    {
        FidoASMUnwrappedKeyHandle decryptedKeyHandle;
        try
        {
            decryptedKeyHandle = Utils.decryptKeyHandle(keyHandle,
                    Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS), AES_TRANSFORMATION,
                    Utils.getHmacKey(HMAC_ALIAS));
        }
        catch (Exception e)
        {
            LOG.error("Failed to decrypt keyhandle!");
            return Observable.error(e);
        }

        decryptedKeyHandle.incrementSignCount();
        EncryptedKeyHandle encryptedKeyHandle;
        try
        {
            encryptedKeyHandle = getEncryptedKeyHandle(decryptedKeyHandle);
        }
        catch (Exception e)
        {
            LOG.error("Failed to encrypt key handle");
            return Observable.error(e);
        }

        asm.updateKeyHandle(fidoEngine.context, AAID_STRING, appID, keyHandle.keyID, encryptedKeyHandle.getBase64UrlSafe());
        return fidoEngine.authenticate(decryptedKeyHandle.getSignCount());
    }

    static Observable<Void> deregister(final FidoEngine fidoEngine)
    {
        Utils.verifyWorkerThread();
        return fidoEngine.deregister();
    }

    /**
     * Encrypts a key handle's byte packet with the same keys and transformation as register. It
     * logs and returns null when the HMAC key can't be loaded, while failures loading the
     * encryptor key or encrypting are thrown.
     */
    public static EncryptedKeyHandle getEncryptedKeyHandle(FidoASMUnwrappedKeyHandle keyHandle) throws Exception
    {
        SecretKey hmacKey;
        try
        {
            hmacKey = Utils.getHmacKey(HMAC_ALIAS);
        }
        catch (Exception e)
        {
            LOG.error("Failed to obtain HMAC key", e);
            return null;
        }

        return Utils.encrypt(keyHandle.getBytePacket(),
                Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS), AES_TRANSFORMATION,
                hmacKey);
    }

    /**
     * Hands the stored handles to Utils.getDecryptedKeyAndUsernames with the same two keys and
     * transformation used for encryption; any key-loading error reaches the caller.
     */
    public static KeyIDAndUsername[] getDecryptedKeyAndUsernames(FidoASMPersistenceKeyHandle[] keyHandle) throws Exception
    {
        return Utils.getDecryptedKeyAndUsernames(keyHandle,
                Utils.getKeyHandleEncryptorKey(KEYHANDLE_ENCRYPTOR_ALIAS), AES_TRANSFORMATION,
                Utils.getHmacKey(HMAC_ALIAS));
    }
}
