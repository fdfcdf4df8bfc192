/*
 * Static helpers that the authenticator code calls from worker threads. They fetch a trusted facet
 * list over HTTP, following up to five authorized redirects, and run a general HTTPS request. They
 * also encrypt and HMAC-tag key handles with Android keystore keys, and build and check an
 * HMAC-protected registration counter. getKeyHandleEncryptorKey and getHmacKey create a key under
 * an alias on first use and return the stored key after that; the encryption, key-handle and
 * counter methods take those keys as arguments. Most methods first call verifyWorkerThread, which
 * only logs a stack trace when run on the main thread and never stops the call.
 */
package com.mellarel.security.fidoauthenticators;

import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Utils {
    private final static Logger LOG = LoggerFactory.getLogger(Utils.class);

    /**
     * Shared by performHmac and verifyHmac, so tags made by one can be checked by the other; the
     * result is a 32-byte tag, which the 32-byte buffers below depend on.
     */
    private static final String HMAC_ALGORITHM = "HmacSHA256";


    /**
     * Username given to a key handle that has no stored packet; decryptKeyHandle builds such
     * handles from it.
     */
    public static final String MIGRATED_USERNAME = "Migrated";

    /**
     * Logs at debug level, with the current stack, when called off the main thread, then returns
     * normally either way.
     */
    static void verifyMainThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            LOG.debug("verifyMainThread failed. Ignored because of release mode. Stack - {}", Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Mirror of verifyMainThread: logs when called on the main thread but does not throw, so
     * callers carry on.
     */
    static void verifyWorkerThread() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            LOG.debug("verifyWorkerThread failed. Ignored because of release mode. Stack - {}", Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Keeps order and drops every element equal to stringToRemove, e.g. ["a","b","a"] minus "a"
     * fills ["b",null,null] with index 1, then trims to ["b"]. A null element throws
     * NullPointerException because equals is called on it.
     */
    static String[] removeString(String[] array, String stringToRemove) {

        String[] newArray = new String[array.length];
        int index = 0;
        for (String s : array) {
            if (!s.equals(stringToRemove)) {
                newArray[index] = s;
                index++;
            }
        }

        // Trims only when something was removed; with no match the full-size array is returned.
        if (index < array.length) {
            newArray = Arrays.copyOf(newArray, index);
        }
        return newArray;
    }

    /**
     * Opens the first GET connection, then hands it to the overload with a redirect count of zero.
     * An IOException from opening that first connection propagates to the caller.
     */
    public static String getTrustedFacetList(String uri) throws IOException {
        verifyWorkerThread();
        return getTrustedFacetList(createConnection(uri, "GET", false), 0);
    }

    /**
     * Returns the response body for 200 or 201, or null for any other outcome, including other
     * status codes, refused or exhausted redirects and I/O errors.
     */
    private static String getTrustedFacetList(HttpURLConnection connection, int numberOfRedirects) {
        verifyWorkerThread();
        String trustedFacetList;
        try {

            int responseCode = connection.getResponseCode();

            // Counts 0 to 4 follow a 3xx, so at most five redirects are followed. At count 5 a 3xx
            // falls through to the else branch, and because it is not 200 or 201 the result is
            // null.
            if (responseCode >= 300 && responseCode <= 399 && numberOfRedirects < 5) {

                // A missing header gives parseBoolean(null), which is false, so a redirect is
                // followed only when the header reads "true", ignoring case.
                if (Boolean.parseBoolean(connection.getHeaderField("FIDO-AppID-Redirect-Authorized"))) {
                    // The recursive call disconnects its own connection, and this one is
                    // disconnected in finally once the recursive call returns. An IOException from
                    // createConnection for the Location URL is caught below and becomes null.
                    trustedFacetList = getTrustedFacetList(createConnection(connection.getHeaderField("Location"), "GET", false), numberOfRedirects + 1);
                } else {
                    // This is true for all cases in which we don't want to the follow the redirect.
                    return null;
                }

            } else {

                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {

                    InputStream in = connection.getInputStream();

                    if (in != null) {

                        BufferedInputStream bufferedInputStream = new BufferedInputStream(in);

                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                        // Reads 512-byte chunks until read returns -1, collecting the whole body
                        // before decoding it.
                        final int bytesPerChunk = 512;
                        byte[] byteData = new byte[bytesPerChunk];

                        int readCount;

                        while ((readCount = bufferedInputStream.read(byteData)) != -1) {
                            byteArrayOutputStream.write(byteData, 0, readCount);
                        }
                        byte[] allDataBytes = byteArrayOutputStream.toByteArray();

                        trustedFacetList = new String(allDataBytes, FidoAssertionBuilder.UTF8);
                    } else {
                        trustedFacetList = null;
                    }

                } else {
                    trustedFacetList = null;
                }
            }
        } catch (IOException e) {
            // Any IOException, including one from a redirected request, yields null instead of
            // being thrown.
            trustedFacetList = null;
        } finally {
            // Runs on every path, including the early return of null for an unauthorized redirect.
            connection.disconnect();
        }

        return trustedFacetList;
    }

    /**
     * Returns an already connected connection because connect() is called here. Callers read the
     * response without writing a body unless they passed doOutput as true.
     */
    public static HttpURLConnection createConnection(String urlString, String method, boolean doOutput) throws IOException {
        verifyWorkerThread();
        URL connectTo = new URL(urlString);

        HttpURLConnection connection = (HttpURLConnection) connectTo.openConnection();
        connection.setDoOutput(doOutput);
        connection.setRequestMethod(method);
        connection.setUseCaches(false);

        // Bounded timeouts keep a stalled server from blocking the worker thread indefinitely.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);

        connection.setRequestProperty("Content-Type", "application/json");
        // Automatic following must stay off so getTrustedFacetList sees the 3xx and can check the
        // redirect header itself.
        connection.setInstanceFollowRedirects(false);

        connection.connect();
        return connection;
    }

    /**
     * The cast means only https URLs work; any other scheme fails with ClassCastException. Headers
     * and body are sent, the response or error body is read, and the connection is always
     * disconnected.
     */
    public static String fetch(String remoteAttestationUrl, String httpMethod, Map<String, String> headers, String body) throws IOException {
        verifyWorkerThread();
        URL url = new URL(remoteAttestationUrl);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(httpMethod);
            // Headers must be set before getOutputStream or getResponseCode connect the request,
            // because request properties cannot change once connected.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(body.getBytes(FidoAssertionBuilder.UTF8));
                os.flush();
            }

            byte[] b = null;
            InputStream stream;
            // For status codes of 400 and above, HttpURLConnection's getInputStream throws, so the
            // error stream is read instead to return the server's error body.
            if (connection.getResponseCode() >= 400) {
                stream = connection.getErrorStream();
            } else {
                stream = connection.getInputStream();
            }
            if (stream != null) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(stream);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int bufLen;
                byte[] buffer = new byte[512];

                while ((bufLen = bufferedInputStream.read(buffer)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, bufLen);
                }
                b = byteArrayOutputStream.toByteArray();
            }
            // A missing stream and a zero-length body both give null.
            return b == null || b.length == 0 ? null : new String(b, FidoAssertionBuilder.UTF8);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Unknown AAIDs return null; a null AAID throws NullPointerException in the String switch.
     */
    public static FidoAuthenticatorParams getAuthenticatorParams(String AAID) {
        FidoAuthenticatorParams params = null;
        switch (AAID) {
            case "0041#A006":
                params = FidoPinAuthenticator.authenticatorParams;
                break;
            case "0041#A003":
                params = FidoSilentAuthenticator.authenticatorParams;
                break;
            case "0041#A004":
                params = FidoBiometricAuthenticator.authenticatorParams;
                break;

        }
        return params;
    }

    /**
     * Initialised without an IV, so the provider generates one, which getIV reads back. The HMAC
     * covers only the ciphertext, not the IV, and decryptKeyHandle verifies it the same way.
     */
    public static EncryptedKeyHandle encrypt(byte[] input, Key key, String transform, SecretKey hmackey) throws Exception {
        verifyWorkerThread();
        Cipher c = Cipher.getInstance(transform);
        c.init(Cipher.ENCRYPT_MODE, key);

        byte[] iv = c.getIV();
        byte[] encodedBytes = c.doFinal(input);

        byte[] hmac = performHmac(hmackey, encodedBytes);

        return new EncryptedKeyHandle(encodedBytes, iv, hmac);
    }

    /**
     * iv must be the value encrypt returned, and transform must match the one used to encrypt;
     * IvParameterSpec suits modes that take an IV, such as CBC.
     */
    public static byte[] decrypt(byte[] encrypted, Key key, byte[] iv, String transform) throws Exception {
        verifyWorkerThread();
        Cipher c = Cipher.getInstance(transform);
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return c.doFinal(encrypted);
    }


    public static SecretKey getKeyHandleEncryptorKey(String key_alias) throws Exception {
        verifyWorkerThread();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded, with a null parameter, before any lookup.
        keyStore.load(null);

        if (keyStore.getKey(key_alias, null) != null) {
            return (SecretKey) keyStore.getKey(key_alias, null);
        } else {
            // The generated AES key is stored under the alias and limited to CBC with PKCS7
            // padding, so the transform given to encrypt and decrypt must use that mode and
            // padding.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(key_alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build();
            keyGenerator.init(spec);
            return keyGenerator.generateKey();
        }

    }

    public static SecretKey getHmacKey(String key_alias) throws Exception {
        verifyWorkerThread();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        SecretKey key = (SecretKey) keyStore.getKey(key_alias, null);

        if (key != null) {
            return key;
        } else {
            // Created for signing only, which covers both computing tags in performHmac and
            // recomputing them in verifyHmac.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(key_alias, KeyProperties.PURPOSE_SIGN)
                    .build();

            keyGenerator.init(spec);
            return keyGenerator.generateKey();
        }

    }

    public static byte[] performHmac(SecretKey hmacKey, byte[] handle) throws NoSuchAlgorithmException, InvalidKeyException {
        verifyWorkerThread();
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(hmacKey);
        return mac.doFinal(handle);
    }

    // Shows whether the count and hmac are verified.
    // -1 ==> false
    // 0<= ==> verified
    public static long verifyAndReturnRegistrationCount(SecretKey hmacKey, String countAndHmac) {
        // Expects base64url of an 8-byte big-endian count followed by its 32-byte HMAC (40 bytes).
        // getLong reads the count, then the position is reset so the same 8 bytes are copied out
        // for the HMAC check. Under 8 bytes, getLong throws BufferUnderflowException.
        verifyWorkerThread();
        ByteBuffer countReceived = ByteBuffer.wrap(Base64.decodeBase64UrlSafe(countAndHmac));
        long countReceivedLong = countReceived.getLong();
        countReceived.position(0);
        byte[] register_count = new byte[8];
        countReceived.get(register_count);
        byte[] hmac = new byte[32];

        // After the count exactly 32 bytes must remain. A 40-byte packet passes; any other length
        // throws FatalError instead of returning -1.
        if (countReceived.remaining() != hmac.length) {
            throw new FatalError("HMAC not expected length!");
        }


        countReceived.get(hmac);
        // An HMAC mismatch and an exception during verification both end at -1; only the exception
        // is logged.
        try {
            boolean verify = verifyHmac(hmacKey, register_count, hmac);

            if (verify)
                return countReceivedLong;
        } catch (Exception e) {
            LOG.error("Failed to verify HMAC for registration count", e);
        }
        return -1;

    }

    public static boolean verifyHmac(SecretKey hmacKey, byte[] data, byte[] signature) throws NoSuchAlgorithmException, InvalidKeyException {
        verifyWorkerThread();
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(hmacKey);
        // The tag is recomputed over data and compared byte by byte; signatures of a different
        // length never match.
        byte[] calculatedSignature = mac.doFinal(data);
        return Arrays.equals(calculatedSignature, signature);
    }

    public static String getRegistrationCountPacket(long register_count, SecretKey hmacKey) {
        verifyWorkerThread();
        ByteBuffer registration_count = ByteBuffer.allocate(Long.SIZE / 8);
        // Stores register_count + 1, e.g. 4 becomes the bytes 00 00 00 00 00 00 00 05.
        // verifyAndReturnRegistrationCount then returns 5 unchanged.
        registration_count.putLong(register_count + 1);
        byte[] registration_count_bytes = registration_count.array();
        byte[] hmac = null;
        try {
            hmac = Utils.performHmac(hmacKey, registration_count_bytes);
        } catch (Exception e) {
            LOG.error("Failed to get HMAC", e);
            // HMAC failure yields null rather than an untagged packet.
            return null;
        }

        ByteBuffer countAndHmac = ByteBuffer.allocate(registration_count_bytes.length + hmac.length);
        countAndHmac.put(registration_count_bytes);
        countAndHmac.put(hmac);

        return Base64.encodeBase64UrlSafe(countAndHmac.array());

    }

    /**
     * Handles with no packet, which are migrated entries, are skipped, as are decrypted handles
     * with a null username. An HMAC or decryption failure on any handle throws and aborts the
     * whole list.
     */
    public static KeyIDAndUsername[] getDecryptedKeyAndUsernames(FidoASMPersistenceKeyHandle[] keyHandles, SecretKey key, String cipherTransform, SecretKey hmacKey) throws Exception {
        verifyWorkerThread();
        ArrayList<KeyIDAndUsername> keyIDAndUsernames = new ArrayList<>();
        for (FidoASMPersistenceKeyHandle keyHandle : keyHandles) {
            if (keyHandle.getKeyHandlePacket() != null) {
                FidoASMUnwrappedKeyHandle fidoASMUnwrappedKeyHandle = decryptKeyHandle(keyHandle, key, cipherTransform, hmacKey);
                if (fidoASMUnwrappedKeyHandle.getUsername() != null) {
                    KeyIDAndUsername keyIDAndUsername = new KeyIDAndUsername(keyHandle.getKeyID(), fidoASMUnwrappedKeyHandle.getUsername());
                    keyIDAndUsernames.add(keyIDAndUsername);
                }
            }
        }

        return keyIDAndUsernames.toArray(new KeyIDAndUsername[keyIDAndUsernames.size()]);

    }

    public static FidoASMUnwrappedKeyHandle decryptKeyHandle(FidoASMPersistenceKeyHandle keyHandle, SecretKey key, String cipherTransform, SecretKey hmacKey) throws Exception {
        verifyWorkerThread();
        if (keyHandle.getKeyHandlePacket() != null) {
            // Packet layout is a 16-byte IV, then a 32-byte HMAC, then ciphertext. Whoever packs
            // encrypt's result must use this order.
            byte[] encryptedPacket = Base64.decodeBase64UrlSafe(keyHandle.getKeyHandlePacket());
            ByteBuffer buffer = ByteBuffer.wrap(encryptedPacket);
            byte[] iv = new byte[16];
            byte[] hmac = new byte[32];
            // The ciphertext takes whatever follows the first 48 bytes, e.g. a 96-byte packet
            // leaves 48 bytes of ciphertext.
            byte[] encrypted = new byte[encryptedPacket.length - iv.length - hmac.length];

            buffer.get(iv);
            buffer.get(hmac);
            buffer.get(encrypted);

            // The tag is checked before decrypting, so a tampered ciphertext is rejected with
            // FidoASMException and never reaches the cipher.
            boolean verify = verifyHmac(hmacKey, encrypted, hmac);
            if (!verify) {
                throw new FidoASMException("Failed to verify HMAC for key handle!");
            }

            byte[] decryptedBytes = decrypt(encrypted, key, iv, cipherTransform);

            return new FidoASMUnwrappedKeyHandle(decryptedBytes);
        } else {
            // A handle with no packet is treated as migrated and given the fixed username instead
            // of decrypted data.
            return new FidoASMUnwrappedKeyHandle(MIGRATED_USERNAME);
        }
    }


}
