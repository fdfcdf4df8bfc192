package com.mellarel.security.fidoauthenticators;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;

/**
 * Supports the building of Uaf Response data, returns String representing data to send back if successfull or throws GeneralSecurityException if unsuccessful.
 */
class FidoAssertionBuilder
{
    static final Charset UTF8 = StandardCharsets.UTF_8;

    /** Creates a string response for registration request using internal FIDO defined tags and fields. */
    static String buildRegAssertion(final byte[] aaid, final short authenticatorVersion, final FidoAuthenticationAlgorithm algorithm, final FidoPublicKeyEncoding publicKeyEncoding,
                                    final String finalChallenge, final byte[] keyId, final PublicKey publicKey, final Signature sig, final long counter)
            throws GeneralSecurityException, FidoAuthenticationException
    {
        // Build up assertion piece by piece
        final TLVBuilder assertion = new TLVBuilder();

        // Checked before anything is written, so an oversized key ID produces no partial output.
        if (keyId.length > 2048)
        {
            throw new FidoAuthenticationException("Key ID too long!");
        }
        assertion.writeComposite(15875, () ->
        {
            assertion.write(11787, aaid);
            assertion.writeComposite(11790, () ->
            {
                assertion.writeUInt16(authenticatorVersion);
                assertion.writeUInt8(1);
                assertion.writeUInt16(algorithm.value);
                assertion.writeUInt16(publicKeyEncoding.value);
            });
            assertion.write(11786, sha256hash(finalChallenge));
            assertion.write(11785, keyId);
            assertion.writeComposite(11789, () ->
            {
                // The first counter is always written as 1; only the second comes from the caller.
                assertion.writeUInt32(0x01L); // signCounter
                assertion.writeUInt32(counter); // authCounter
            });
            assertion.writeComposite(11788, () ->
            {
                // Uncompressed EC point: 0x04 followed by X and Y coordinates
                assertion.writeUInt8(4);
                // The key must be an EC key; any other PublicKey type fails this cast with
                // ClassCastException.
                final ECPublicKey ecpk = (ECPublicKey)publicKey;
                final ECPoint point = ecpk.getW();
                final BigInteger x = point.getAffineX();
                final BigInteger y = point.getAffineY();
                // BigInteger.toByteArray is two's-complement, so a 32-byte coordinate can come
                // back as 33 bytes with a leading zero, or shorter than 32. writeBigInt is given
                // the fixed width 32.
                assertion.writeBigInt(x.toByteArray(), 32);
                assertion.writeBigInt(y.toByteArray(), 32);
            });
        });

        // Snapshot taken before clear(): the signature must cover exactly these inner bytes, and
        // the same bytes are embedded below.
        final byte[] signedData = assertion.toBytes();
        assertion.clear(); // Reuse the TLVBuilder

        assertion.writeComposite(15873, () ->
        {
            // Written untagged because signedData is already a complete TLV block.
            assertion.write(signedData);
            // sign() resets the Signature to its initialised state, so one sig object yields one
            // signature per call here.
            assertion.writeComposite(15880, () -> assertion.write(11782, sha256ecdsaSign(signedData, sig)));
        });

        return Base64.encodeBase64UrlSafe(assertion.toBytes());
    }

    /** Creates a string response for authentication request using internal FIDO defined tags and fields. */
    static String buildAuthAssertion(final byte[] aaid, final short authenticatorVersion, final FidoAuthenticationAlgorithm algorithm, final String finalChallenge, final byte[] keyId,
                                     final Signature sig, final long counter)
        throws GeneralSecurityException, FidoAuthenticationException
    {
        // Build up assertion piece by piece
        final TLVBuilder assertion = new TLVBuilder();

        if (keyId.length > 2048)
        {
            throw new FidoAuthenticationException("Key ID too long!");
        }
        assertion.writeComposite(15876, () ->
        {
            assertion.write(11787, aaid);
            assertion.writeComposite(11790, () ->
            {
                assertion.writeUInt16(authenticatorVersion);
                assertion.writeUInt8(1);
                assertion.writeUInt16(algorithm.value);
            });

            // The nonce is fresh for every assertion, so two calls never produce the same signed
            // data.
            Utils.verifyWorkerThread();
            final SecureRandom rnd = new SecureRandom();
            final byte[] authenticatorNonce = new byte[32];
            rnd.nextBytes(authenticatorNonce);

            assertion.write(11791, authenticatorNonce);
            assertion.write(11786, sha256hash(finalChallenge));
            assertion.write(11792, 0);
            assertion.write(11785, keyId);
            assertion.writeComposite(11789, () ->
            {
                assertion.writeUInt32(counter);
            });
        });

        // Same pattern as registration: the signature covers exactly the bytes captured here.
        final byte[] signedData = assertion.toBytes();
        assertion.clear(); // Reuse the TLVBuilder

        assertion.writeComposite(15874, () ->
        {
            assertion.write(signedData);
            assertion.write(11782, sha256ecdsaSign(signedData, sig));
        });

        return Base64.encodeBase64UrlSafe(assertion.toBytes());
    }

    /** Returns the handshake hash for the finalChallenge to use for FinalChallengeHash in assertion. */
    static byte[] sha256hash(final String text)
    {
        // The parameter is text, not bytes; it is hashed as its UTF-8 encoding.
        Utils.verifyWorkerThread();
        try
        {
            final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            return sha256.digest(text.getBytes(UTF8));
        }
        catch(final NoSuchAlgorithmException e)
        {
            throw new FatalError("Device does not support MessageDigest.getInstance(SHA-256)!");
        }
    }

    /**
     * Computes a SHA256 digest on a consolidated assertion and signs it with the ECDSA algorithm.
     * The ECDSA signature is returned in RAW format.
     * @param bytes the bytes of assertion
     * @param sig initialised signature
     * @return ECDSA signature in RAW format.
     */
    private static byte[] sha256ecdsaSign(final byte[] bytes, final Signature sig) throws GeneralSecurityException
    {
        Utils.verifyWorkerThread();
        sig.update(bytes);
        final byte[] derSig = sig.sign();
        return convertDERtoRAW(derSig);
    }

    /**
     *  Converts the DER encoded ECDSA signature to the RAW format used in UAF protocol.
     */
    public static byte[] convertDERtoRAW(byte[] src) {
        // total raw signature length
        final byte resultLength = 64;

        final byte[] result = new byte[resultLength];

        // R component: skip leading padding bytes when longer than 32 bytes.
        int rLength = src[3];
        int rOffset = 4;
        if (rLength > 32)
        {
            // A 33-byte r carries a leading 0x00 sign byte: rOffset becomes 5 and 32 bytes are
            // copied.
            rOffset += rLength - 32;
            rLength = 32;
        }
        // A shorter r, e.g. 31 bytes, lands at result[1..31] and result[0] stays zero, which pads
        // it to 32.
        System.arraycopy(src, rOffset, result, 32 - rLength, rLength);

        // S component: its length byte follows the R component and the S tag byte.
        final int sLengthIndex = rOffset + rLength + 1;
        int sOffset = sLengthIndex + 1;
        int sLength = src[sLengthIndex];
        if (sLength > 32)
        {
            sOffset += sLength - 32;
            sLength = 32;
        }
        // s is right-aligned in result[32..63] the same way as r.
        System.arraycopy(src, sOffset, result, resultLength - sLength, sLength);

        return result;
    }
}
