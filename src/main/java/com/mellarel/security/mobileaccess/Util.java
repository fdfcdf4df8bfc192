/*
 * Static helpers used across the package: soft assertions that only log, hex and Base64
 * conversion, raw AES block encryption and decryption, application signature and debuggable
 * checks, an application facet identifier, file read and write, and small conversions. Base64 work
 * goes through one lazily chosen codec, Android's on a device or Apache Commons Codec when no main
 * looper exists. The cipher helpers report failure by returning an empty array, while the
 * integrity checks throw FatalError.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Util {

    private static final Logger LOG = LoggerFactory.getLogger(Util.class);

    private Util() {
    }

    public static void AssertNotNull(Object value) {
        AssertNotNull(value, "Failed Assert because value was null");
    }

    public static void Assert(boolean value) {
        Assert(value, "Failed Assert because value was false");
    }

    /**
     * Logs a warning and returns. It never throws, so code after it still runs with the null
     * value.
     */
    public static void AssertNotNull(Object value, String message) {
        if(value == null) {
            LOG.warn("AssertNotNull failed: {}", message);
        }
    }

    /**
     * Like AssertNotNull, a false value is only logged and execution continues.
     */
    public static void Assert(boolean value, String message) {
        if(!value) {
            LOG.warn("Assert failed: {}", message);
        }
    }

    public static void AssertDontGetHere(String message) {
        LOG.warn("AssertDontGetHere: {}", message);
    }

    /**
     * Each byte becomes two uppercase hex digits. Masking with 0xFF treats the byte as unsigned,
     * and values below 16 get a leading zero: 0x0A gives "0A" and -1 gives "FF".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {

            if ((bytes[i] & 0xFF) < 16)
                sb.append("0");

            sb.append(Integer.toString(bytes[i] & 0xFF, 16).toUpperCase(Locale.US));
        }
        return sb.toString();
    }

    /**
     * Reads two hex digits per byte, high nibble first, so "0AFF" gives {0x0A, 0xFF}. The input is
     * expected to have even length.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Null elements are replaced by defaultValue, so the result always has the list's size.
     */
    public static byte[] byteListToByteArray(List<Byte> bytes, byte defaultValue) {
        byte[] result = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++) {
            if(bytes.get(i) == null) {
                result[i] = defaultValue;
            } else {
                result[i] = bytes.get(i);
            }
        }
        return result;
    }

    public static int getColor(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    /**
     * A missing main looper is taken to mean the code runs off-device.
     */
    private static boolean isUnitTesting() {
        return Looper.getMainLooper() == null;
    }

    /**
     * The codec is chosen on first use and reused for every later Base64 call.
     */
    private static Base64Impl sBase64Impl = null;
    private static Base64Impl getBase64Impl() {

        if (sBase64Impl == null) {
            if (isUnitTesting()) {
               sBase64Impl = new CommonsCodecBase64Impl();
            } else {
               sBase64Impl = new AndroidBase64Impl();
            }
        }
        return sBase64Impl;
    }

    public static String encodeBase64(byte[] bytes) {

        return getBase64Impl().encodeBase64(bytes);
    }

    public static String encodeBase64UrlSafe(byte[] bytes) {

        return getBase64Impl().encodeBase64UrlSafe(bytes);
    }

    public static byte[] decodeBase64(String s) {

        return getBase64Impl().decodeBase64(s);
    }

    public static byte[] decodeBase64UrlSafe(String s) {

        return getBase64Impl().decodeBase64UrlSafe(s);
    }

    /**
     * AES in ECB mode without padding, so length must be a whole number of 16-byte blocks and the
     * key a valid AES length. Any cipher or key error yields an empty array rather than an
     * exception.
     */
    public static byte[] decrypt(final byte[] key, final byte[] input, final int offset, final int length) {

        try {

            final Cipher cipher = Cipher.getInstance("AES/ECB/NOPADDING");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));

            return cipher.doFinal(input, offset, length);
        } catch (NoSuchAlgorithmException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException | NoSuchPaddingException theException) {

            return new byte[0];
        }
    }

    /**
     * Null input returns null instead of throwing.
     */
    @Nullable
    public static String optStringUtf8(@Nullable byte[] value) {

        if (value == null) {
            return null;
        }

        return new String(value, StandardCharsets.UTF_8);
    }

    /**
     * Encrypts data as raw AES blocks with no padding, so data must be a whole number of 16-byte
     * blocks. Failures return an empty array.
     */
    public static byte[] encrypt(final byte[] data, final byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NOPADDING");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES256"));

            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException | InvalidKeyException theException) {

            return new byte[0];
        }
    }

    /**
     * Lets the Base64 helpers switch codecs without callers knowing which one is active.
     */
    private interface Base64Impl {

         String encodeBase64(byte[] bytes);
         String encodeBase64UrlSafe(byte[] bytes);

         byte[] decodeBase64(String s);
         byte[] decodeBase64UrlSafe(String s);
    }

    /**
     * Off-device codec. Commons decoding accepts both the standard and the URL-safe alphabet, so
     * both decode methods share one call.
     */
    private static class CommonsCodecBase64Impl implements Base64Impl {

        public String encodeBase64(byte[] bytes) {

            return org.apache.commons.codec.binary.Base64.encodeBase64String(bytes);
        }

        public String encodeBase64UrlSafe(byte[] bytes) {

            return org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(bytes);
        }

        public byte[] decodeBase64(String s) {

            return org.apache.commons.codec.binary.Base64.decodeBase64(s);
        }

        public byte[] decodeBase64UrlSafe(String s) {

            return org.apache.commons.codec.binary.Base64.decodeBase64(s);
        }
    }

    /**
     * On-device codec. NO_WRAP keeps output on one line, and the URL-safe variants also drop
     * padding.
     */
    private static class AndroidBase64Impl implements Base64Impl {

        public String encodeBase64(byte[] bytes) {

            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        }

        public String encodeBase64UrlSafe(byte[] bytes) {

            return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        }

        public byte[] decodeBase64(String s) {

            return Base64.decode(s, Base64.DEFAULT);
        }

        public byte[] decodeBase64UrlSafe(String s) {

            return Base64.decode(s, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        }
    }

    /**
     * Reads the app's own signing certificates through the API each platform level supports: the
     * flags object on Tiramisu and later, GET_SIGNING_CERTIFICATES on P and later, and the legacy
     * GET_SIGNATURES before that.
     */
    private static Signature [] getApplicationSignatures(final Context context) throws PackageManager.NameNotFoundException {

        PackageManager packageManager = context.getPackageManager();
        String applicationPackageName = context.getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            PackageInfo packageInfo = packageManager.getPackageInfo(
                applicationPackageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES));
            return getSignatures(packageInfo);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            PackageInfo packageInfo = packageManager.getPackageInfo(
                applicationPackageName,
                PackageManager.GET_SIGNING_CERTIFICATES);
            return getSignatures(packageInfo);
        }

        PackageInfo packageInfo = packageManager.getPackageInfo(applicationPackageName, PackageManager.GET_SIGNATURES);
        return packageInfo.signatures ;
    }

    /**
     * Missing signing info gives an empty array. With several signers the current APK signers are
     * returned; otherwise the signing certificate history is returned.
     */
    private static Signature [] getSignatures(PackageInfo packageinfo) {

        if (packageinfo.signingInfo == null) {
            return new Signature[0];
        }

        if (packageinfo.signingInfo.hasMultipleSigners()) {

            return packageinfo.signingInfo.getApkContentsSigners();
        }

        return packageinfo.signingInfo.getSigningCertificateHistory();
    }

    /**
     * Builds "android:apk-key-hash:" followed by the unpadded Base64 SHA-1 digest of the first
     * signing certificate. A null context returns a fixed identifier instead, and lookup or digest
     * failures become FatalError.
     */
    public static String getApplicationFacetId(final Context context) {

        if (context == null) {

            return "android:apk-key-hash:123908412098213490281390210391";
        }

        try {

            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(getApplicationSignatures(context)[0].toByteArray());
            String facetId= android.util.Base64.encodeToString(md.digest(), android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);

            return "android:apk-key-hash:" + facetId;

        } catch (NoSuchAlgorithmException | PackageManager.NameNotFoundException theException) {

            throw new FatalError("Unable to generate facetID.", theException);
        }
    }

    /**
     * Throws FatalError unless the first signing certificate equals the certificate embedded below
     * as hex. Signature equality compares the encoded bytes. An empty signature list or a failed
     * package lookup also throws.
     */
    static void verifyApplicationSignature(final Context context) {

        try {

            final Signature appSignature = new Signature("3082039b30820283a003020102020408717adc300d06092a864886f70d01010b0500307e310b3009060355040613024e5a3111300f0603550407130848616d696c746f6e311c301a060355040a131347616c6c61676865722047726f7570204c74643121301f060355040b1318526573656172636820616e6420446576656c6f706d656e74311b30190603550403131247616c6c6167686572205365637572697479301e170d3136303430353036303632345a170d3431303333303036303632345a307e310b3009060355040613024e5a3111300f0603550407130848616d696c746f6e311c301a060355040a131347616c6c61676865722047726f7570204c74643121301f060355040b1318526573656172636820616e6420446576656c6f706d656e74311b30190603550403131247616c6c616768657220536563757269747930820122300d06092a864886f70d01010105000382010f003082010a02820101008da7aa6e0e5524dfa5ed4f90a63641013ea0d4889106812387c8c50f1e3713b3658b614a4f036413760a62bcb6e71c32c952c900688fe1ee8ce7bacb677ee48645ecfefedefe3d8eaf6436f26d928327bf29a5c74eb19468ef3b42405dfeb794371ec969a46ccfc8047ebf2191094432529363b2002037eac26a304aff8ea1882389df4d60a3bc703bec636c1fcaa20a4814ec6eaa8f1c4dc33a3f5c676de5f4bdec05d0993b58cf3b1fcaa51dc0379a930a2aaad600b43c6ea874aad9b59c7b3ce8b0fb329e1ba4da05aa7640638e87ddcf05a709d77df44dbc3d0013a3be751318322bcf3a4e16b42e874586ed10c20f99b1cebb402168f05de22b8735f7650203010001a321301f301d0603551d0e041604149d27a91ca6e6c71f3c2581a884ba4fe0fcd55536300d06092a864886f70d01010b050003820101000b9ae3966932c83bf05ed9ffe5e39087dc00cb2de18f5989d3bb9d44c2013f255352153a4546b97f20c33aedf5d5ba091f7d05ed905ca828136dd80e7d274dddf7b3c8037a499013941d0245b9a10e092b6ada8f26f771d5eb9c093b1e4c15228ab89901fddcd98aa04b62f32f60118e379cb8d78acec378889fdcb5a0567084ad118ab46e002c706956e5786161a4f5461b4fc9b573d43e54878bfd4790465edde43e2bbdb23b93070ed076656df5d19ced731baf76fe64c909a1b85d71fdf4cb63fa795e265f1405a022befa016b9257f3a67de51fa269b5fac2dc8603bf510e3ebd246987b805c3635d0744772669d88bb31b06de18a410ed73ee19ec18c3");

            final Signature [] packageSignatures = getApplicationSignatures(context);

            if (packageSignatures.length == 0 ||
                 !appSignature.equals(packageSignatures[0])) {

                throw new FatalError("Application corrupt");
            }

        } catch (PackageManager.NameNotFoundException theException) {

            throw new FatalError("Application corrupt");
        }
    }

    /**
     * Throws FatalError whenever the app's debuggable flag is set.
     */
    static void verifyApplicationNotDebuggable(final Context context) {

        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {

            throw new FatalError("Application corrupt");
        }
    }

    /**
     * Converts a big-endian ASN.1 integer to a fixed width. For example, 33 input bytes to 32
     * drops the leading byte, such as a sign byte, and 31 input bytes to 32 gains one zero byte in
     * front.
     */
    public static byte [] asn1BigIntToRaw(byte[] asn1Int, int rawSize) {

        byte [] result = new byte[rawSize];

        // If ASN.1 int is bigger than raw size, then get the LSBs which translates to taking the tail of the ASN.1 byte array
        // else copy beginning and zero pad at the MSBs.
        if (asn1Int.length > rawSize) {
            System.arraycopy(asn1Int, asn1Int.length - rawSize, result, 0, rawSize);
        } else {
            System.arraycopy(asn1Int, 0, result, rawSize - asn1Int.length, asn1Int.length);
        }

        return result;
    }

    /**
     * Creates the file if it is absent, then replaces its whole contents. The createNewFile result
     * only chooses the log message. The method returns true, and any IOException propagates.
     */
    public static boolean writeToInternalStorage(final File file, final byte[] data) throws IOException {
        boolean fileCreated = file.createNewFile();

        if (fileCreated) {
            LOG.trace("New file created - {}", file.getName());
        } else {
            LOG.trace("File overwritten - {}", file.getName());
        }

        try (final FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(data);
        }

        return true;
    }

    @Nullable
    public static byte[] readFromInternalStorage(final File file) throws IOException {
        if (!file.exists()) {
            return null;
        }

        long fileSize;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fileSize = (long) Files.readAttributes(
                file.toPath(), "size", LinkOption.NOFOLLOW_LINKS).get("size");
        } else {
            fileSize = file.length();
        }

        byte[] data = new byte[(int) fileSize];

        int bytesRead;

        try (final FileInputStream inputStream = new FileInputStream(file)) {
            bytesRead = inputStream.read(data);
        }

        Assert((long) bytesRead == fileSize);

        return data;
    }

    // Intentionally a no-op.
    public static void verifyMainThread() {
    }

    /**
     * On Tiramisu and later the type-checked lookup is used. Earlier versions fall back to the
     * untyped call, where clazz is ignored.
     */
    @SuppressWarnings("deprecation")
    @Nullable
    public static <T extends Parcelable> T getParcelableExtra(Intent intent, String key, Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(key, clazz);
        }
        return intent.getParcelableExtra(key);
    }

    /**
     * Removes sign extension, so (byte) 0xF0, which is -16, becomes 240.
     */
    public static int toUnsignedInt(byte x) {
        return ((int) x) & 0xff;
    }

    /**
     * Returns objectOne unless it is null, otherwise objectTwo.
     */
    @NonNull
    public static <T> T unwrap(@Nullable T objectOne, @NonNull T objectTwo) {

        if (objectOne != null) {
            return objectOne;
        }

        return objectTwo;
    }
}
