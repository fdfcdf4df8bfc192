package com.common

import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec

class TAppDb(val context: ReactApplicationContext?) : ReactContextBaseJavaModule(context),
  LifecycleEventListener {

  override fun getName(): String {
    return "TAppDb"
  }

  /**
   * Starts empty and is replaced as a whole by setInitialState; getInitialState hands out the
   * current reference.
   */
  private var initialStateMap: Map<String, Any?>

  init {
    // Only the first constructed module becomes shared; later instances leave it unchanged.
    if (shared == null) {
      shared = this
    }

    // Loads the native library that provides openDb, queryDb and closeDb; the external methods
    // cannot be called before this runs.
    System.loadLibrary("apps-common")
    if (context != null) {
      context.addLifecycleEventListener(this)
    }
    this.initialStateMap = emptyMap()
  }

  companion object {
    var shared: TAppDb? = null
    var dbVersion: Int = -1
  }

  @ReactMethod
  fun open(promise: Promise?) {
    // The !! throws if the module was built without a context.
    val dbPath = context!!.getDatabasePath("main.db").path
    openDb(dbPath, "PRAGMA journal_mode = DELETE")
    val res = query("pragma user_version", arrayOf())
    // Reads user_version from the first result row and falls back to 1 when there is no row or the
    // value is null.
    dbVersion = res.getOrNull(0)?.get("user_version") as Int? ?: 1
    promise?.resolve(null)
  }

  fun query(sql: String, params: Array<Any?>): ArrayList<HashMap<String, Any?>> {
    return queryDb(sql, params)
  }


  /*
  Blocking query that returns an array of row objects.
  */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun querySync(sql: String, params: ReadableArray): WritableArray {
    // The converted array is passed straight to the native query as positional bind values.
    val paramsArr = params.toArrayList().toTypedArray();
    val resultsArray = WritableNativeArray()
    for (rowMap in queryDb(sql, paramsArr)) {
      val rowNativeMap = WritableNativeMap();
      if (rowMap == null) continue
      rowMap.forEach { (columnKey, value) ->
        // Check type and use appropriate putX method
        when (value) {
          is Int -> rowNativeMap.putInt(columnKey, value)
          is Double -> rowNativeMap.putDouble(columnKey, value)
          is Float -> rowNativeMap.putDouble(columnKey, value.toDouble())
          is String -> rowNativeMap.putString(columnKey, value)
          else -> rowNativeMap.putNull(columnKey)  // Handle null or unsupported types
        }
      }

      resultsArray.pushMap(rowNativeMap)
    }

    return resultsArray;
  }

  @ReactMethod
  fun setInitialState(newInitialState: ReadableMap) {
    // toMutableMap makes a copy, so a map returned earlier by getInitialState keeps its old
    // contents; the copy is cleared and refilled, leaving only the new keys.
    this.initialStateMap = initialStateMap.toMutableMap().apply {
      clear();
      val newStateEntriesMap = newInitialState.toHashMap();
      newStateEntriesMap.keys.forEach { key -> this[key] = newStateEntriesMap[key] }
    };
  }


  @ReactMethod(isBlockingSynchronousMethod = true)
  fun encryptStringSync(value: String): String {
    val keyStore = KeyStore.getInstance(KEYSTORE_TYPE).apply { load(null) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")

    // The key is generated on the first call and then reused, so every later encryption and
    // decryption uses the same key until it is reset.
    val secretKey = if (!keyStore.containsAlias(KEYSTORE_KEY)) {
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_TYPE).apply {
          val builder = KeyGenParameterSpec.Builder(
            KEYSTORE_KEY,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
          )
            .setKeySize(AES_KEY_SIZE_BITS)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(false)
            .setInvalidatedByBiometricEnrollment(true)
          // StrongBox backing is requested only on API 28 or higher and only when the device
          // reports the feature.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (this@TAppDb.context?.packageManager?.hasSystemFeature(
                PackageManager.FEATURE_STRONGBOX_KEYSTORE
              ) == true
            ) {
              builder.setIsStrongBoxBacked(true);
            }
          }
          init(builder.build())
        }.generateKey()
    } else {
      keyStore.getKey(KEYSTORE_KEY, null)
    }

    // No IV is supplied, so the cipher creates a fresh one for each call; it is read back below so
    // that decryption can use it.
    cipher.init(Cipher.ENCRYPT_MODE, secretKey)
    val encryptedValue = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
    val ivBytes = cipher.iv
    // Output layout is IV then ciphertext with the GCM tag; for example, "hello" gives 12 + 5 + 16
    // = 33 bytes, which Base64 encodes as 44 characters.
    val combined = ByteArray(ivBytes.size + encryptedValue.size)
    System.arraycopy(ivBytes, 0, combined, 0, ivBytes.size)
    System.arraycopy(encryptedValue, 0, combined, ivBytes.size, encryptedValue.size)
    return Base64.encodeToString(combined, Base64.NO_WRAP)
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun decryptStringSync(encryptedBase64: String): String {
    val keyStore = KeyStore.getInstance(KEYSTORE_TYPE).apply { load(null) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // This relies on the key created by an earlier encryptStringSync; after
    // resetEncryptionKeyAsync, older values cannot be decrypted.
    val secretKey = keyStore.getKey(KEYSTORE_KEY, null)
    val encryptedData = Base64.decode(encryptedBase64, Base64.NO_WRAP)
    val ivLength = IV_BYTES
    if (encryptedData.size < ivLength) return "" // Error handling for invalid data
    val iv = ByteArray(ivLength)
    val ciphertext = ByteArray(encryptedData.size - ivLength)
    System.arraycopy(encryptedData, 0, iv, 0, ivLength)
    System.arraycopy(encryptedData, ivLength, ciphertext, 0, ciphertext.size)
    val spec = GCMParameterSpec(GCM_AUTHENTICATION_TAG_LENGTH_BITS, iv)
    cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
    // doFinal checks the GCM tag and throws if the data or key does not match, so altered input
    // raises an exception instead of returning text.
    val decryptedValue = cipher.doFinal(ciphertext)
    return String(decryptedValue, Charsets.UTF_8)
  }


  @ReactMethod
  fun encryptStringAsync(value: String, promise: Promise?) {
    try {
      promise?.resolve(encryptStringSync(value));
    } catch (err: Exception) {
      promise?.reject("encryptStringAsync_error", err);
    }
  }

  @ReactMethod
  fun decryptStringAsync(encryptedBase64: String, promise: Promise?) {
    try {
      promise?.resolve(decryptStringSync(encryptedBase64));
    } catch (err: Exception) {
      promise?.reject("decryptAsync_error", err);
    }
  }

  @ReactMethod
  fun resetEncryptionKeyAsync(promise: Promise?) {
    val keyStore = KeyStore.getInstance(KEYSTORE_TYPE).apply { load(null) }
    keyStore.deleteEntry(KEYSTORE_KEY)
    promise?.resolve(null);
  }

  fun getInitialState(): Map<String, Any?> {
    return this.initialStateMap;
  }

  override fun onHostResume() {}


  override fun onHostPause() {}

  override fun onHostDestroy() {
    // Releases the native database when the host is destroyed.
    closeDb()
  }

  private external fun openDb(dbPath: String, startupSql: String)

  @ReactMethod
  fun getLogCatEntries(mostRecentLines: Int, promise: Promise?) {
    var process: Process? = null
    try {
      process = Runtime.getRuntime().exec("logcat -t $mostRecentLines")
      val bufferedReader = BufferedReader(
        InputStreamReader(process.inputStream))
      val log = StringBuilder()
      var line: String? = null
      bufferedReader.use {
        while (bufferedReader.readLine().also({ line = it }) != null) {
          log.append("${line}\n")
        }
      }
      promise?.resolve(log.toString());
    } catch (e: IOException) {
      promise?.reject(e);
      promise?.resolve("");
    } finally {
      // Runs on success and on failure so that the logcat process does not stay alive.
      process?.destroy()
    }
  }


  /**
   * Returns one map per row, from column name to value, which querySync converts for JavaScript.
   */
  private external fun queryDb(sql: String, params: Array<Any?>): ArrayList<HashMap<String, Any?>>

  private external fun closeDb()
}
