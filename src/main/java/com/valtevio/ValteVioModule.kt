/*
 * Exposes to React Native three network paths: a general byte-level HTTP request, a legacy JSON
 * request that manages login cookies, and one background file upload at a time whose progress is
 * polled. `request` and `legacyRequest` each run on a new thread and open an HttpURLConnection.
 * For TLS they use either a trust manager built from bundled root CAs
 * (configureSsl/makeTrustManager) or the accept-any context limited by ipVerifier. Cookies
 * captured by legacyLogin and legacyRequest go into one CookieManager, which request (when asked),
 * legacyRequest and uploadFile send back as Cookie headers. uploadFile enqueues an OkHttp PUT, and
 * its callbacks, handleUploadProgress, cancelUpload and the two getters share uploadCall,
 * uploadProgress and lastUploadError under the uploadCallMu lock.
 */
package com.valtevio

import android.text.TextUtils
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.CookieManager
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.cert.CertPathValidator
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread
import kotlin.math.roundToLong
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer
import org.json.JSONObject

/**
 * Property initializers run in declaration order, so init can use caCertToResId and certCache, and
 * okHttpClient can use ctx; the fields declared at the end are set during construction, before any
 * bridge method runs.
 */
class ValteVioModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * React Native looks the module up from JavaScript by this returned name.
   */
  override fun getName(): String {
    return NAME
  }

  /**
   * Maps the names callers pass in caCerts to raw resources, each holding one X.509 root; names
   * not listed here are logged and skipped by loadCert.
   */
  private val caCertToResId: Map<String, Int> = mapOf(
    // Keep list alphabetically sorted
    "TESLA_ENERGY_GEN2_ENG" to R.raw.tesla_energy_gen2_eng_root_ca,
    "TESLA_ENERGY_GEN2_PROD" to R.raw.tesla_energy_gen2_prod_root_ca,
    "TESLA_PRODUCT_GEN3" to R.raw.tesla_product_gen3_root_ca,
  )

  /**
   * Filled once in init from caCertToResId and only read afterwards, so loadCert is a plain map
   * lookup.
   */
  private val certCache: MutableMap<String, X509Certificate> = mutableMapOf()
  /**
   * Keyed by sorted, comma-joined CA names, so ["B","A"] and ["A","B"] share one context; access
   * is guarded by synchronizing on the map itself in configureSsl.
   */
  private val sslContextCache: MutableMap<String, SSLContext> = mutableMapOf()

  // Accepts any server certificate; connections using it are limited to the device hosts by ipVerifier
  private val tedTrustManager = object : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
  }
  /**
   * Passes only when the URL host string equals one of the two configured host properties, so an
   * https connection to any other host fails even though tedTrustManager accepted its certificate.
   */
  private val ipVerifier = HostnameVerifier { hostname, _ ->
    hostname == siteControllerHost || hostname == teslaRemoteMeterHost
  }

  /**
   * Runs during construction, so a missing resource or a malformed certificate throws here and the
   * module is not created.
   */
  init {
    // parse certs and populate cache
    val cf = CertificateFactory.getInstance("X.509")
    caCertToResId.forEach { (name, resId) ->
      reactApplicationContext.resources.openRawResource(resId).use { stream ->
        certCache[name] = cf.generateCertificate(stream) as X509Certificate
      }
    }
  }

  /**
   * Shared TLS context whose only trust manager is tedTrustManager; bypassSelfSignedCerts and
   * okHttpClient both use its socket factory.
   */
  private var ctx: SSLContext = SSLContext.getInstance("TLS").apply {
    init(null, arrayOf<TrustManager>(tedTrustManager), null)
  }

  /**
   * A write timeout of 0 disables write timeouts, so slow large uploads are not cut off; https
   * uploads get the accept-any trust and ipVerifier, so other https hosts fail verification.
   */
  private val okHttpClient = OkHttpClient.Builder()
    .writeTimeout(0, TimeUnit.SECONDS)
    .sslSocketFactory(ctx.socketFactory, tedTrustManager)
    .hostnameVerifier(ipVerifier).build()

  /**
   * Returns null for unknown names after logging, so makeTrustManager skips them instead of
   * failing.
   */
  private fun loadCert(name: String): X509Certificate? {
    val cert = certCache[name]
    if (cert == null) {
      Log.e("ValteVio", "Unknown cert: '$name'")
    }
    return cert
  }

  /**
   * Builds an in-memory keystore holding only the requested CAs; if no name is known,
   * PKIXParameters throws on the empty store during checkServerTrusted and every handshake fails.
   */
  private fun makeTrustManager(caCerts: List<String>): X509TrustManager {
    val trustedCAs = ArrayList<X509Certificate>()
    val trustStore = KeyStore.getInstance(KeyStore.getDefaultType())
    // load(null, null) initializes an empty keystore; setCertificateEntry throws on a keystore
    // that was never loaded.
    trustStore.load(null, null)

    caCerts.forEach { caCert ->
      loadCert(caCert)?.also {
        // The alias is the CA name, so a repeated name overwrites the same entry.
        trustStore.setCertificateEntry(caCert, it)
        trustedCAs.add(it)
      }
    }

    // Snapshot taken once and returned by getAcceptedIssuers for every call.
    val x509Array = trustedCAs.toTypedArray()
    val validator = CertPathValidator.getInstance("PKIX")
    val factory = CertificateFactory.getInstance("X.509")

    return object : X509TrustManager {
      override fun checkClientTrusted(
        chain: Array<out X509Certificate>,
        authType: String
      ) {
        // Only server authentication is supported; any client-side check is refused.
        throw CertificateException("Client certificate authentication not supported")
      }

      override fun checkServerTrusted(
        chain: Array<out X509Certificate>,
        authType: String
      ) {
        if (chain.isEmpty()) {
          throw CertificateException("Certificate chain is empty")
        }

        // Servers may send certificates out of order or with extras; buildCertificateChain
        // reorders them leaf-first before a CertPath is made from them.
        val certChain = buildCertificateChain(chain.toList(), trustStore)
        if (certChain.isEmpty()) {
          throw CertificateException("Unable to build valid certificate chain")
        }

        // The root should come from trustStore as a trust anchor; validate throws
        // CertPathValidatorException if no anchor ends the path.
        val path = factory.generateCertPath(certChain)
        val params = PKIXParameters(trustStore)
        // With revocation off, PKIX does no CRL or OCSP lookup and accepts any certificate that
        // chains to an anchor and is within its validity dates.
        params.isRevocationEnabled = false

        validator.validate(path, params)
      }

      override fun getAcceptedIssuers(): Array<X509Certificate> {
        return x509Array
      }
    }
  }

  /**
   * Orders certificates leaf-first along issuer links. Example: for [I (issued by R), L (issued by
   * I)], no entry names L as issuer, so L is the leaf; I's subject matches L's issuer, so the
   * result is [L, I]. Certificates off that path are dropped.
   */
  private fun buildCertificateChain(
    certificates: List<X509Certificate>,
    trustStore: KeyStore
  ): List<X509Certificate> {
    if (certificates.isEmpty()) return emptyList()

    // Find the leaf certificate (the one that's not an issuer of any other cert)
    var currentCert = certificates.firstOrNull { cert ->
      certificates.none { other ->
        other != cert && cert.subjectX500Principal == other.issuerX500Principal
      }
    } ?: run {
      // Reached only when each certificate is named as issuer by some other one; a lone
      // self-signed certificate still counts as a leaf because it is compared only with other
      // entries. The empty result makes checkServerTrusted throw.
      Log.e("ValteVio", "No leaf cert provided")
      return emptyList()
    }

    val chain = mutableListOf<X509Certificate>()
    // Each placed certificate is removed, so an entry is used at most once and the loop ends even
    // on cyclic issuer names.
    val remaining = certificates.toMutableList()

    chain.add(currentCert)
    remaining.remove(currentCert)

    // Build the chain by following issuer -> subject relationships
    while (remaining.isNotEmpty()) {
      val issuerName = currentCert.issuerX500Principal
      val issuerCert = remaining.firstOrNull { it.subjectX500Principal == issuerName }

      // When no remaining certificate issued currentCert, the aliases scan runs and the outer loop
      // then always ends; the chain is returned as built, and trust is decided later by PKIX.
      if (issuerCert == null) {
        // Check if issuer is in trust store (root CA)
        val aliases = trustStore.aliases()
        while (aliases.hasMoreElements()) {
          val trustedCert = trustStore.getCertificate(aliases.nextElement()) as? X509Certificate
          if (trustedCert != null) {
            try {
              currentCert.verify(trustedCert.publicKey)
              // Found the root CA, we can stop here
              break
            } catch (e: Exception) {
              // Not the right cert, continue
            }
          }
        }
        break
      }

      chain.add(issuerCert)
      remaining.remove(issuerCert)
      currentCert = issuerCert
    }

    return chain
  }

  /**
   * Runs on a new thread so the bridge thread never waits on network I/O. Resolves with the
   * response body as single-line base64 (NO_WRAP). Rejects with a code naming the failure class,
   * or "rejected" for other errors.
   */
  @ReactMethod
  fun request(options: ReadableMap, promise: Promise) {
    thread {
      val response = JSONObject()
      try {
        // The error JSON becomes the exception message, so the generic catch rejects with a
        // message like {"errorMessage":"URL not provided"}.
        if (!options.hasKey("url")) {
          response.put("errorMessage", "URL not provided")
          throw Exception(response.toString())
        }

        // Defaults to false, so stored login cookies are sent only when the caller opts in.
        val allowLoginCookie =
          if (options.hasKey("injectLoginCookie")) options.getBoolean("injectLoginCookie") else false
        val url = URL(options.getString("url"))
        // For http URLs, all TLS setup below is skipped.
        val isHttps = url.protocol.equals("https", ignoreCase = true)

        val connection = url.openConnection() as HttpURLConnection
        connection.useCaches = false
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs

        if (isHttps) {
          val httpsConnection = connection as HttpsURLConnection
          if (options.hasKey("caCerts")) {
            // filterIsInstance drops any non-string entries in caCerts.
            val caCerts = options.getArray("caCerts")!!.toArrayList().filterIsInstance<String>()

            // Configure SSL with custom trust store
            val hostname = options.getString("hostname")
            // When hostname is absent, configureSsl falls back to ipVerifier.
            configureSsl(httpsConnection, caCerts, hostname)
          } else {
            // If no trustedCAs are provided, allow all certs
            bypassSelfSignedCerts(httpsConnection)
          }
        }

        // By default, use POST
        connection.requestMethod = "POST"
        if (options.hasKey("method")) {
          // HttpURLConnection rejects an unknown verb with ProtocolException, which reaches the
          // generic catch as "rejected".
          connection.requestMethod = options.getString("method")
        }

        // Set custom headers
        if (options.hasKey("headers")) {
          val headers = options.getMap("headers")!!
          val iterator = headers.keySetIterator()
          while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            connection.setRequestProperty(key, headers.getString(key))
          }
        }

        // Cookies are joined with ";", each rendered by HttpCookie.toString, e.g. "a=1;b=2".
        if (allowLoginCookie && msCookieManager.cookieStore.cookies.size > 0) {
          val cookiesSet: List<HttpCookie> = msCookieManager.cookieStore.cookies
          connection.setRequestProperty("Cookie", TextUtils.join(";", cookiesSet))
        }

        // Write binary body if POSTing
        if (options.hasKey("body") && connection.requestMethod == "POST") {
          // Opening the output stream starts the request, so the method, headers and cookies above
          // must already be set; setting them afterwards would throw.
          connection.doOutput = true
          val outputStream = connection.outputStream
          outputStream.use { out ->
            val body = Base64.decode(options.getString("body"), Base64.NO_WRAP)
            out.write(body)
          }
        }

        // Connect to server
        connection.connect()
        // responseCode finishes sending the request if needed and reads the status line.
        val status = connection.responseCode

        // Add status code to response
        response.put("statusCode", status)
        // Non-2xx rejects with the JSON as the message, e.g.
        // {"statusCode":404,"errorMessage":"expected 2xx got: 404"}.
        if (status < 200 || status >= 300) {
          response.put("errorMessage", "expected 2xx got: $status")
          throw Exception(response.toString())
        }

        // Read binary response
        ByteArrayOutputStream().use { outputStream ->
          connection.inputStream.use { inStream ->
            val data = ByteArray(1024)
            var count: Int
            // read returns -1 at end of stream; the loop stops on any count of 0 or less.
            while (inStream.read(data).also { count = it } > 0) {
              outputStream.write(data, 0, count)
            }

            val responseBase64 = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
            // Resolves only after the whole body is buffered in memory.
            promise.resolve(responseBase64)
          }
        }
      } catch (e: SSLHandshakeException) {
        val errorMessage = "SSL handshake failed: ${e.message}"
        Log.e("ValteVio", errorMessage, e)
        promise.reject("ssl_handshake_error", errorMessage)
      } catch (e: CertificateException) {
        val errorMessage = "Certificate validation failed: ${e.message}"
        Log.e("ValteVio", errorMessage, e)
        promise.reject("certificate_error", errorMessage)
      } catch (e: SSLException) {
        val errorMessage = "SSL connection failed: ${e.message}"
        Log.e("ValteVio", errorMessage, e)
        promise.reject("ssl_error", errorMessage)
      } catch (e: Exception) {
        // This catch logs without the stack trace, and falls back to "Unknown error" when the
        // exception has no message.
        val errorMessage = e.message ?: "Unknown error"
        Log.e("ValteVio", errorMessage)
        promise.reject("rejected", errorMessage)
      }
    }
  }

  /**
   * Not exported to JavaScript; legacyRequest and legacyLogin call it to install the accept-any
   * context and ipVerifier on one connection.
   */
  fun bypassSelfSignedCerts(conn: HttpsURLConnection) {
    conn.sslSocketFactory = ctx.socketFactory
    conn.hostnameVerifier = ipVerifier
  }

  /**
   * Trusts only the named CAs and, when hostname is given, replaces host checking with a match on
   * the certificate CN.
   */
  private fun configureSsl(
    httpsConn: HttpsURLConnection,
    caCerts: List<String>,
    hostname: String?
  ) {
    // Create cache key from sorted cert names
    val cacheKey = caCerts.sorted().joinToString(",")

    // Get or create SSL context
    val sslContext = synchronized(sslContextCache) {
      // getOrPut runs inside the lock, so concurrent request threads build at most one context per
      // key; e.g. ["B","A"] gives key "A,B".
      sslContextCache.getOrPut(cacheKey) {
        val tm = makeTrustManager(caCerts)
        SSLContext.getInstance("TLS").apply {
          init(null, arrayOf<TrustManager>(tm), null)
        }
      }
    }

    httpsConn.sslSocketFactory = sslContext.socketFactory

    if (hostname != null) {
      // The URL host is ignored; the leaf's subject CN must equal hostname exactly and
      // case-sensitively, and subject alternative names are not read. Example: subject
      // "CN=device1,O=X" splits to "CN=device1", and substring(3) gives "device1".
      httpsConn.hostnameVerifier = HostnameVerifier { _, session ->
        val certs = session.peerCertificates
        if (certs.isNotEmpty()) {
          val cert = certs[0] as X509Certificate
          // Extract CN from the certificate subject
          val cn = cert.subjectX500Principal.name
            .split(",")
            .firstOrNull { it.trim().startsWith("CN=") }
            ?.substring(3)
            ?.trim()

          Log.d("ValteVio", "Certificate CN: $cn, Expected hostname: $hostname")
          cn == hostname
        } else {
          // A session with no peer certificates fails verification.
          false
        }
      }
    } else {
      // Without an expected hostname, fall back to the device IP verifier
      httpsConn.hostnameVerifier = ipVerifier
    }
  }

  /**
   * Sends a JSON text request over https with accept-any trust and manages login cookies. It
   * resolves with a JSON string holding statusCode and, when present, responseBody. An http URL
   * fails the HttpsURLConnection cast and rejects.
   */
  @ReactMethod
  fun legacyRequest(
    options: ReadableMap,
    promise: Promise
  ) {
    thread {
      val response = JSONObject()
      try {
        val urlString = options.getString("url")
        val adminURL = options.getString("loginUrl")
        val pass = options.getString("wifiPassword")
        val url = URL(urlString)

        val connection = url.openConnection() as HttpsURLConnection
        connection.useCaches = false
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs

        // These defaults are set before the headers option, so a custom header of the same name
        // replaces them.
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache")

        // Always bypass self-signed certs
        bypassSelfSignedCerts(connection)

        // By default, use POST
        connection.requestMethod = "POST"
        if (options.hasKey("method")) {
          connection.requestMethod = options.getString("method")
        }

        // Set custom headers
        if (options.hasKey("headers")) {
          val headers = options.getMap("headers")!!
          val iterator = headers.keySetIterator()
          while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            connection.setRequestProperty(key, headers.getString(key))
          }
        }

        // Login if no cookies are stored
        if (adminURL != null) {
          // Logs in only when the cookie jar is empty; legacyLogin handles its own errors, so if
          // login fails the request still goes out, without cookies.
          if (msCookieManager.cookieStore.cookies.size == 0) {
            legacyLogin(adminURL, pass)
          }
        }

        // Add cookie headers before sending request
        if (msCookieManager.cookieStore.cookies.size > 0) {
          val cookiesSet: List<HttpCookie> = msCookieManager.cookieStore.cookies
          connection.setRequestProperty("Cookie", TextUtils.join(";", cookiesSet))
        }

        // Set payload body
        if (options.hasKey("body")) {
          // Unlike request, the body is plain UTF-8 text and is written for whatever method was
          // chosen.
          connection.doOutput = true
          connection.outputStream.use { out ->
            val body = options.getString("body")
            out.write(body!!.toByteArray(StandardCharsets.UTF_8))
          }
        }

        connection.connect()

        // Log in again when the request was rejected as unauthorized
        val status = connection.responseCode
        if (adminURL != null) {
          // A 401 or 403 refreshes the cookies but is not retried; this call still rejects below
          // as non-2xx, so the caller must repeat it.
          if (status == HttpURLConnection.HTTP_UNAUTHORIZED ||
            status == HttpURLConnection.HTTP_FORBIDDEN
          ) {
            legacyLogin(adminURL, pass)
          }
        }

        response.put("statusCode", status)
        if (status < 200 || status >= 300) {
          response.put("errorMessage", "expected 2xx got: $status")
          throw Exception(response.toString())
        }

        // Add cookie headerFields to manager
        val cookiesHeader = connection.headerFields[cookiesHeader]
        if (cookiesHeader != null) {
          cookiesHeader.forEach { cookie ->
            msCookieManager.cookieStore.add(null, HttpCookie.parse(cookie)[0])
          }
        }

        // Other 2xx codes resolve without reading the body
        if (status > 200) {
          promise.resolve(response.toString())
          return@thread
        }

        // Lines are joined without line breaks, and the reader decodes with the platform default
        // charset.
        val input = BufferedReader(InputStreamReader(connection.inputStream))
        val result = StringBuilder()

        input.use {
          while (true) {
            val line = input.readLine() ?: break
            result.append(line)
          }
        }

        // An empty body resolves without a responseBody key.
        if (result.isEmpty()) {
          promise.resolve(response.toString())
          return@thread
        }

        response.put("responseBody", result.toString())
        promise.resolve(response.toString())
      } catch (e: Exception) {
        // e.message may be null for exceptions that carry no message.
        promise.reject("rejected", e.message)
      }
    }
  }

  /**
   * Runs on the caller's thread. It posts the installer login JSON, with the password escaped by
   * JSONObject.quote, and stores any Set-Cookie cookies. A null password becomes the quoted text
   * "null". Failures are logged, not thrown.
   */
  private fun legacyLogin(
    adminURL: String,
    pass: String?,
  ) {
    run {
      try {
        val url = URL(adminURL)
        val connection = url.openConnection() as HttpsURLConnection
        connection.useCaches = false
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = readTimeoutMs
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        bypassSelfSignedCerts(connection)

        // Installer login
        val passReq = """{"username": "installer", "email": "installer@company.example", "password": %s}"""
        connection.doOutput = true
        connection.outputStream.use { os ->
          val bytePassword = String.format(passReq, JSONObject.quote(pass.toString())).toByteArray(StandardCharsets.UTF_8)
          os.write(bytePassword)
        }
        connection.connect()

        val response = JSONObject()

        val status = connection.responseCode
        response.put("statusCode", status)
        if (status < 200 || status >= 300) {
          response.put("errorMessage", "expected 2xx got: $status")
          throw Exception(response.toString())
        }

        val cookiesHeader = connection.headerFields[cookiesHeader]
        if (cookiesHeader != null) {
          cookiesHeader.forEach { cookie ->
            msCookieManager.cookieStore.add(null, HttpCookie.parse(cookie)[0])
          }
        }
      } catch (e: Exception) {
        Log.d("legacyLogin", e.message!!)
      }
    }
  }

  /**
   * Called on the OkHttp writer thread for each chunk, and stores at most one snapshot per second.
   * Example: if the last snapshot was at 10,000 ms with 1,000,000 bytes and a call comes at 11,500
   * ms with 2,500,000 bytes, 1,500,000 × 1000 / 1500 gives 1,000,000 bytes per second.
   */
  private fun handleUploadProgress(packageSignature: String, bytesWritten: Long, bytesExpected: Long) {
    synchronized(uploadCallMu) {
      // Null before start and after completion, failure or cancel, so late writes are ignored.
      if (uploadProgress == null) {
        // No upload in progress
        return
      }
      val nowMs = System.currentTimeMillis()
      // Only update progress if at least 1 second has elapsed and at least 1 new byte written
      if ((nowMs > uploadProgress!!.timestamp + 1000) && (bytesWritten > uploadProgress!!.bytesWritten)) {
        var estimatedBps = uploadProgress!!.estimatedBytesPerSecond
        // The initial placeholder has timestamp 0, so the first snapshot keeps an estimate of 0
        // instead of dividing by time since the epoch.
        if (uploadProgress!!.timestamp > 0) {
          val elapsedTimeMs = (nowMs - uploadProgress!!.timestamp)
          val bytesTxSize = bytesWritten - uploadProgress!!.bytesWritten
          estimatedBps = (bytesTxSize * 1000.0 / elapsedTimeMs).roundToLong()
        }
        uploadProgress = UploadProgress(
          packageSignature,
          bytesWritten,
          bytesExpected,
          estimatedBps,
          nowMs
        )
      }
    }
  }

  @ReactMethod
  fun uploadFile(filePath: String, url: String, packageSignature: String, headersMap: ReadableMap, promise: Promise) {
    synchronized(uploadCallMu) {
      if (uploadCall != null) {
        promise.reject("rejected", "another upload is in progress")
        return
      }
      val headersBuilder = Headers.Builder()
      headersMap.let {
        val it = headersMap.keySetIterator()
        while (it.hasNextKey()) {
          val headerName = it.nextKey()
          val headerValue = headersMap.getString(headerName)!!
          // set replaces a header of the same name; each cookie is then added as its own Cookie
          // header.
          headersBuilder[headerName] = headerValue
        }
      }
      // Build cookies
      for (cookie in msCookieManager.cookieStore.cookies) {
        headersBuilder.add("Cookie", cookie.toString())
      }
      val builtHeaders = headersBuilder.build()
      // No media type is given, so the body has no content type; a missing file surfaces in
      // onFailure as an IOException.
      val fileBody = File(filePath).asRequestBody()
      val progressRequestBody = ProgressRequestBody(fileBody) { bytesWritten, bytesExpected ->
        handleUploadProgress(packageSignature, bytesWritten, bytesExpected)
      }
      val request = Request.Builder().url(url).headers(builtHeaders).put(progressRequestBody).build()
      val call = okHttpClient.newCall(request)
      call.enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
          synchronized(uploadCallMu) {
            // A cancel from cancelUpload clears state without recording an error.
            if (!call.isCanceled()) {
              lastUploadError = UploadError(
                packageSignature,
                e.message,
                System.currentTimeMillis()
              )
            }
            uploadCall = null
            uploadProgress = null
          }
        }
        override fun onResponse(call: Call, response: Response) {
          val statusCode = response.code
          // Only the status matters, so the body is closed unread.
          response.close()
          synchronized(uploadCallMu) {
            if (statusCode < 200 || statusCode >= 300) {
              lastUploadError = UploadError(
                packageSignature,
                "unexpected status code $statusCode",
                System.currentTimeMillis()
              )
            }
            uploadCall = null
            uploadProgress = null
          }
        }
      })
      // The callbacks lock uploadCallMu, which is held here, so even a fast failure waits until
      // these fields are set and cannot be overwritten by them.
      lastUploadError = null
      uploadCall = call
      // Placeholder with bytesExpected 1 and timestamp 0, so polling sees an upload at once and
      // the first progress write passes the one-second check.
      uploadProgress = UploadProgress(
        packageSignature,
        0,
        1,
        0,
        0
      )
      promise.resolve(null)
    }
  }

  /**
   * Wraps another body and reports the cumulative bytes written after each chunk reaches the
   * network sink.
   */
  class ProgressRequestBody(
    private val delegate: RequestBody,
    private val progressCb: (bytesWritten: Long, bytesExpected: Long) -> Unit
  ) : RequestBody() {

    override fun contentType(): MediaType? = delegate.contentType()
    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
      // CountingSink sits under a buffer, so callbacks fire per flushed chunk; the flush below
      // pushes the final bytes so the last report equals the full length.
      val countingSink = CountingSink(sink).buffer()
      delegate.writeTo(countingSink)
      countingSink.flush()
    }

    /**
     * OkHttp does not resend one-shot bodies on retries.
     */
    override fun isOneShot(): Boolean = true

    private inner class CountingSink(delegate: Sink) : ForwardingSink(delegate) {
      private var uploaded = 0L
      /**
       * Read once when the sink is created; it is -1 when the delegate's length is unknown.
       */
      private val total = contentLength()

      override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        uploaded += byteCount
        progressCb(uploaded, total)
      }
    }
  }

  /**
   * error is null when the failing IOException had no message.
   */
  data class UploadError(
    val packageSignature: String,
    val error: String?,
    val timestamp: Long
  )

  data class UploadProgress(
    val packageSignature: String,
    val bytesWritten: Long,
    val bytesExpected: Long,
    val estimatedBytesPerSecond: Long,
    val timestamp: Long
  )

  @ReactMethod
  fun cancelUpload(promise: Promise) {
    synchronized(uploadCallMu) {
      uploadCall?.cancel()
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun getUploadProgress(promise: Promise) {
    synchronized(uploadCallMu) {
      if (uploadProgress != null) {
        val map = Arguments.createMap()
        map.putString("packageSignature", uploadProgress!!.packageSignature)
        map.putDouble("bytesWritten", uploadProgress!!.bytesWritten.toDouble())
        map.putDouble("bytesExpected", uploadProgress!!.bytesExpected.toDouble())
        map.putDouble("estimatedBytesPerSecond", uploadProgress!!.estimatedBytesPerSecond.toDouble())
        map.putDouble("timestamp", uploadProgress!!.timestamp.toDouble())
        promise.resolve(map)
        return
      }
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun getLastUploadError(promise: Promise) {
    synchronized(uploadCallMu) {
      if (lastUploadError != null) {
        val map = Arguments.createMap()
        map.putString("packageSignature", lastUploadError!!.packageSignature)
        map.putString("error", lastUploadError!!.error)
        map.putDouble("timestamp", lastUploadError!!.timestamp.toDouble())
        promise.resolve(map)
        return
      }
      promise.resolve(null)
    }
  }

  /**
   * These three fields are read and written only under uploadCallMu.
   */
  private var lastUploadError: UploadError? = null
  private var uploadCall: Call? = null
  private var uploadProgress: UploadProgress? = null

  private val cookiesHeader = "Set-Cookie"
  /**
   * One in-memory cookie jar per module instance, shared by all request paths and not saved
   * anywhere.
   */
  private val msCookieManager = CookieManager()
  /**
   * Both hosts can be overridden by system properties; otherwise the defaults are used.
   */
  private val siteControllerHost = System.getProperty("valtevio.siteControllerHost", "192.168.91.1")
  private val teslaRemoteMeterHost = System.getProperty("valtevio.remoteMeterHost", "192.168.93.1")

  // Timeouts
  private val connectTimeoutMs: Int = 5000
  /**
   * Applies to each read while waiting on the socket, not to the whole response.
   */
  private val readTimeoutMs: Int = 30000

  companion object {
    const val NAME = "ValteVio"
  }

  /**
   * Plain lock object; every method touching the upload state synchronizes on it.
   */
  private val uploadCallMu = object {}
}
