// Stand-in for the device's Android Keystore: a JCA provider named "AndroidKeyStore" (Robolectric has none) whose
// keys are kept in memory for the life of the process. Tests and the bridge runner install it with
// Security.addProvider(new AndroidKeyStoreProvider()); the app never does (stubs/, see README).
// It offers what the app calls: KeyStore "AndroidKeyStore" (containsAlias, getKey, deleteEntry) and KeyGenerator
// "AES" or "HmacSHA256", and KeyPairGenerator "EC" (P-256), each initialised with a KeyGenParameterSpec, whose key
// is stored under the spec's alias (a key pair with a stand-in certificate carrying its public key). Another key type
// is one more service line plus a generator storing its entry with put().
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";

  /** The keystore's entries by alias, shared by every KeyStore instance of the process. */
  private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", AesKeyGenerator.class.getName());
    put("KeyGenerator.HmacSHA256", HmacSha256KeyGenerator.class.getName());
    put("KeyPairGenerator.EC", EcKeyPairGenerator.class.getName());
  }

  /** Stores (or replaces) the entry under alias, as the keystore does for a newly generated key. */
  static void put(String alias, KeyStore.Entry entry) {
    ENTRIES.put(alias, entry);
  }

  /** KeyStore "AndroidKeyStore": read and delete the entries; keys come in only through the generators. */
  public static final class Store extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream stream, char[] password) {}

    @Override
    public boolean engineContainsAlias(String alias) {
      return ENTRIES.containsKey(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyStore.Entry entry = ENTRIES.get(alias);
      if (entry instanceof KeyStore.PrivateKeyEntry) return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
      return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
      return ENTRIES.get(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      ENTRIES.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(ENTRIES.keySet());
    }

    @Override
    public int engineSize() {
      return ENTRIES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return ENTRIES.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      KeyStore.Entry entry = ENTRIES.get(alias);
      return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      Certificate[] chain = engineGetCertificateChain(alias);
      return chain != null ? chain[0] : null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException("keys are made by the AndroidKeyStore generators");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException("keys are made by the AndroidKeyStore generators");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException("certificate entries are not kept");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("the keystore is not exported");
    }
  }

  /**
   * A secret-key generator that, like the keystore's, must be initialised with a KeyGenParameterSpec and stores the
   * key it makes under the spec's alias.
   */
  abstract static class SecretKeyGenerator extends KeyGeneratorSpi {
    private final String algorithm;
    private final int defaultKeySize;
    private KeyGenParameterSpec spec;
    private SecureRandom random;

    SecretKeyGenerator(String algorithm, int defaultKeySize) {
      this.algorithm = algorithm;
      this.defaultKeySize = defaultKeySize;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
      }
      this.spec = (KeyGenParameterSpec) params;
      this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      if (spec == null) throw new IllegalStateException("not initialised");
      int bits = spec.getKeySize() > 0 ? spec.getKeySize() : defaultKeySize;
      byte[] bytes = new byte[bits / 8];
      random.nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, algorithm);
      put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(key));
      return key;
    }
  }

  /** KeyGenerator "AES" (128-bit unless the spec says otherwise). */
  public static final class AesKeyGenerator extends SecretKeyGenerator {
    public AesKeyGenerator() {
      super("AES", 128);
    }
  }

  /** KeyGenerator "HmacSHA256" (256-bit unless the spec says otherwise). */
  public static final class HmacSha256KeyGenerator extends SecretKeyGenerator {
    public HmacSha256KeyGenerator() {
      super("HmacSHA256", 256);
    }
  }

  /** KeyPairGenerator "EC": a P-256 key pair (the spec's curve is not read), stored with a stand-in certificate. */
  public static final class EcKeyPairGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public void initialize(int keySize, SecureRandom random) {
      throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    public KeyPair generateKeyPair() {
      if (spec == null) throw new IllegalStateException("not initialised");
      GeneralSecurityException failure = null;
      for (Provider provider : Security.getProviders("KeyPairGenerator.EC")) {
        if (provider.getName().equals(NAME)) continue;
        try {
          KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
          generator.initialize(new ECGenParameterSpec("secp256r1"));
          KeyPair pair = generator.generateKeyPair();
          put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {new KeyCertificate(pair.getPublic())}));
          return pair;
        } catch (GeneralSecurityException | RuntimeException e) {
          failure = e instanceof GeneralSecurityException ? (GeneralSecurityException) e : new GeneralSecurityException(e);
        }
      }
      throw new IllegalStateException("no software EC key pair generator", failure);
    }
  }

  /** What the keystore's self-signed certificate of a key pair gives the app: the public key. */
  static final class KeyCertificate extends Certificate {
    private final PublicKey publicKey;

    KeyCertificate(PublicKey publicKey) {
      super("X.509");
      this.publicKey = publicKey;
    }

    @Override
    public PublicKey getPublicKey() {
      return publicKey;
    }

    @Override
    public byte[] getEncoded() {
      return publicKey.getEncoded();
    }

    @Override
    public void verify(PublicKey key) throws SignatureException {
      throw new SignatureException("stand-in certificate");
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws SignatureException {
      throw new SignatureException("stand-in certificate");
    }

    @Override
    public String toString() {
      return "KeyCertificate[" + publicKey.getAlgorithm() + "]";
    }
  }
}
