/*
 * Performs HTTP requests through HttpURLConnection, starting a new thread for each subscription,
 * and exposes each request as an Observable that emits a single response or an error. The
 * constructor builds one TLS socket factory whose trust manager applies the configured
 * CloudTlsValidationMode, and every HTTPS connection opened by threadDataRequest uses it.
 * threadRequest turns a JSONObject into the request body, delegates to threadDataRequest, and
 * parses the returned bytes back into JSON. request and dataRequest wrap those two with observeOn.
 * The default headers, timeout and socket factory are fixed at construction and shared by all
 * requests made through the instance.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscription;
import com.mellarel.rx.subscriptions.Subscriptions;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link NetworkService}.
 */
class DefaultNetworkService implements NetworkService {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultNetworkService.class);

    /**
     * Shared empty result used when the connection yields no body stream, so HttpResponse is
     * always given a non-null array.
     */
    private static final byte[] NO_RESPONSE_BYTES = new byte[0];
    private static final String GALLAGHER_CLOUD_DNS_NAME = "access.acme.example";
    /**
     * Hex modulus values compared against the server's leaf key, used only in
     * GALLAGHER_CERTIFICATE_REQUIRED mode (see checkServer).
     */
    private static final String GALLAGHER_CLOUD_PUBLIC_KEY = "b93defbbe8017fee49ba7ed0baad18a2abbdab9174fe16f520147f0020ed039c6489bc94184b57eb87788173082545cd8aa7b6df477f1d0a8349543a0b00692d0d3c7fd668faa69771ffb444160a2f73e511bb79f563fc8e3039ed779bbdb7ccb700ee4890feb8a91a3e1bd6f4f22625279563ca8e39566c78d02cde461545172ff4b4532f477ba87def1985b816a42cef34de3a481b5b94dc27084ce105cf93117e68c5a2140aa41d627ab339c20d9a54cc8d600ee5a3280bbe2118c53c2e8ccb91835fac5f9fcef522138dfceba88a22acb360c87d7b6180e822ec6f3ad8a9ec6b0e28a89df0fa69bd7144de6f5ddd336ac57bc24d72c62c73a13b76f70727";
    private static final String GALLAGHER_CLOUD_WILDCARD_DNS_NAME = "*." + GALLAGHER_CLOUD_DNS_NAME;
    private static final String GALLAGHER_IO_DNS_NAME = "mobile.acme.example";
    private static final String GALLAGHER_IO_WILDCARD_DNS_NAME = "*." + GALLAGHER_IO_DNS_NAME;
    private static final String GALLAGHER_IO_PUBLIC_KEY = "d2d85ea78f6add116e6f12dcf837c4372e7e15d883d26edf6a71897fd103b1a917f73be150ff8ac5bd25c00a3296a60223dd2c8281e87c95bd7c0bba8dbf51a90589c228c493c4eb55aa83ba57de0cdb3fc11cf161b5b24be0fbabb3f6a06b0d3c60d02ef5214b3671c02e3a78b0c6d127295b12adc2b6dc93506698fecab99688385d89ebe71347c7281952003b57d3679f9bbda8da0a452fe15033ca0a9710dabc1d8289a62483d612a0f8d77a462c5cf10ae5419b6349e6437e643cf7f6d0f09b3db1074b2ccc75b96a3ae8a5c8b0627f01560cb228d15fb345b246e53feebdfee56b543a7c6f002b309e8b47d3c55519c9834a02e39ab9fa20a713f4a4f9";

    /**
     * Exact strings matched against dNSName SAN entries in
     * ANY_VALID_GALLAGHER_CERTIFICATE_REQUIRED mode; the wildcard entries are compared literally
     * with equals, so a certificate must list the "*."-prefixed name itself, not a concrete
     * subdomain under it.
     */
    private static final List<String> GALLAGHER_CLOUD_DNS_NAMES = Arrays.asList(GALLAGHER_CLOUD_WILDCARD_DNS_NAME, GALLAGHER_CLOUD_DNS_NAME, GALLAGHER_IO_WILDCARD_DNS_NAME, GALLAGHER_IO_DNS_NAME);
    private static final List<String> GALLAGHER_CLOUD_PUBLIC_KEYS = Arrays.asList(GALLAGHER_CLOUD_PUBLIC_KEY, GALLAGHER_IO_PUBLIC_KEY);

    /**
     * Callback through which checkServer runs the platform chain check; the two checkServerTrusted
     * overloads supply different implementations, one passing a hostname and one without it.
     */
    interface DefaultTrustChecker {
        void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException;
    }

    /**
     * Platform default X509 trust manager, or null if the lookup in the constructor failed; the
     * checker lambdas then throw CertificateException, so every mode that needs chain validation
     * rejects the server.
     */
    private X509TrustManager mDefaultTrustManager = null;
    private final Map<String, String> mDefaultHeaders;
    private final SSLSocketFactory mSocketFactory;
    private final HostnameVerifier mHostnameVerifier;
    /**
     * Timeout in seconds, multiplied by 1000 for both the connect and the read timeout of each
     * connection.
     */
    private final int mDefaultRequestTimeout;

    /**
     * headers become the lowest-priority header set of every request, and cloudTlsValidationMode
     * is captured by the trust manager built below. A failure to find the default trust manager is
     * only logged, while a failure to create the TLS context is rethrown as
     * ExceptionInInitializerError.
     */
    DefaultNetworkService(Map<String, String> headers, CloudTlsValidationMode cloudTlsValidationMode, int requestTimeout) {
        mDefaultHeaders = headers;
        mDefaultRequestTimeout = requestTimeout;

        try {

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            // Takes the first X509TrustManager returned; if none is present, the field stays null.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    mDefaultTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            LOG.warn("Can't get default trust manager!", e);
        }

        try {
            final X509TrustManager tm = new X509TrustManager() {
                // Hostname-aware variant: it asks the default trust manager, via reflection, for a
                // matching three-argument method and passes host on to it.
                public void checkServerTrusted(X509Certificate[] chain, String authType, String host) throws CertificateException {
                    checkServer(chain, authType, (chain1, authType1) -> {
                        if (mDefaultTrustManager == null) {
                            throw new CertificateException("CloudTlsValidationMode.ANY_VALID_CERTIFICATE_REQUIRED: Can't get default trust manager");
                        }
                        try {
                            // Looks up checkServerTrusted(X509Certificate[], String, String) on
                            // the runtime class of the default manager; if that method does not
                            // exist or cannot be accessed, the catch below falls back to the
                            // two-argument check without the hostname.
                            Method checkServerTrustedWithHostnameMethod = mDefaultTrustManager.getClass().getMethod("checkServerTrusted", X509Certificate[].class, String.class, String.class);
                            checkServerTrustedWithHostnameMethod.invoke(mDefaultTrustManager, chain1, authType1, host);
                        } catch (InvocationTargetException e) {
                            // A CertificateException thrown inside the reflected call is unwrapped
                            // and rethrown so callers see the real rejection; any other cause
                            // falls back to the plain two-argument check.
                            if (e.getCause() instanceof CertificateException) {
                                throw (CertificateException) e.getCause();
                            }
                            mDefaultTrustManager.checkServerTrusted(chain1, authType1);
                        } catch (NoSuchMethodException | IllegalAccessException e) {
                            mDefaultTrustManager.checkServerTrusted(chain1, authType1);
                        }
                    });
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // Variant used when the TLS stack calls the standard two-argument method; it
                    // runs the platform check with no hostname.
                    checkServer(chain, authType, (chain1, authType1) -> {
                        if (mDefaultTrustManager == null) {
                            throw new CertificateException("CloudTlsValidationMode.ANY_VALID_CERTIFICATE_REQUIRED: Can't get default trust manager");
                        }
                        mDefaultTrustManager.checkServerTrusted(chain1, authType1);
                    });
                }

                // Shared by both checkServerTrusted overloads: it validates the arguments, then
                // branches on cloudTlsValidationMode. Returning normally accepts the chain and
                // throwing CertificateException rejects the handshake. A null or empty chain or
                // authType raises IllegalArgumentException instead of CertificateException.
                private void checkServer(X509Certificate[] chain, String authType, DefaultTrustChecker defaultTrustChecker) throws CertificateException {
                    if (chain == null || chain.length == 0) {
                        throw new IllegalArgumentException("Certificate chain is null or zero-length");
                    }

                    if (authType == null || authType.isEmpty()) {
                        throw new IllegalArgumentException("AuthType is null or zero-length");
                    }

                    switch (cloudTlsValidationMode) {
                        case GALLAGHER_CERTIFICATE_REQUIRED:
                            LOG.warn("CloudTlsValidationMode.GALLAGHER_CERTIFICATE_REQUIRED is deprecated and will not work in the future. Use CloudTlsValidationMode.ANY_VALID_GALLAGHER_CERTIFICATE instead.");
                            // Renders the leaf certificate's RSA modulus as lowercase hex with no
                            // leading zeros; for example, a modulus of 255 gives "ff". A leaf key
                            // that is not RSA throws ClassCastException here.
                            String modulusHex = ((RSAPublicKey) chain[0].getPublicKey()).getModulus().toString(16);
                            for (String knownModulus : GALLAGHER_CLOUD_PUBLIC_KEYS) {
                                // Accepts as soon as the modulus matches one of the
                                // GALLAGHER_CLOUD_PUBLIC_KEYS entries; only the leaf is examined,
                                // and in this mode the rest of the chain is not validated.
                                if (modulusHex.matches(knownModulus)) {
                                    return;
                                }
                            }
                            throw new CertificateException("No trusted certificate found");
                        case ANY_VALID_GALLAGHER_CERTIFICATE_REQUIRED:
                            // Runs full platform chain validation first, then requires the leaf to
                            // carry a dNSName SAN exactly equal to one of
                            // GALLAGHER_CLOUD_DNS_NAMES; this branch compares SANs only against
                            // that fixed list.
                            defaultTrustChecker.checkServerTrusted(chain, authType);

                            // getSubjectAlternativeNames returns null when the certificate has no
                            // SAN extension, and that case falls through to the rejection below.
                            Collection<List<?>> view = chain[0].getSubjectAlternativeNames();
                            if (view != null) {
                                for (List<?> item : view) {
                                    // Each entry is a list whose first element is the type code;
                                    // entries of other types, such as IP addresses, are skipped.
                                    Integer type = (Integer) item.get(0);
                                    // "2: dNSName, String"
                                    if (type == 2) {
                                        String dnsName = (String) item.get(1);
                                        for (String name : GALLAGHER_CLOUD_DNS_NAMES) {
                                            if (dnsName.equals(name)) {
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                            throw new CertificateException("Certificate SANs do not match any Acme cloud DNS names");
                        case ANY_VALID_CERTIFICATE_REQUIRED:
                            // Platform chain validation only, with no name restriction applied in
                            // this method.
                            defaultTrustChecker.checkServerTrusted(chain, authType);
                            break;
                        case ALLOW_INVALID_CERTIFICATE:
                            break;
                        default:
                            throw new IllegalStateException("Unknown CloudTlsValidationMode: " + cloudTlsValidationMode);
                    }
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {

                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

            };

            // The custom trust manager is the only one installed; the null key managers and null
            // SecureRandom leave those to the provider defaults.
            SSLContext sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, new TrustManager[]{tm}, null);
            mSocketFactory = sslcontext.getSocketFactory();

            // Only this mode installs a custom hostname verifier; null leaves each
            // HttpsURLConnection's default verifier in place, because threadDataRequest sets a
            // verifier only when this field is non-null.
            if (cloudTlsValidationMode == CloudTlsValidationMode.ALLOW_INVALID_CERTIFICATE) {
                mHostnameVerifier = (hostname, session) -> hostname != null;
            } else {
                mHostnameVerifier = null;
            }
        } catch (final GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Observable<JsonHttpResponse> request(final URI uri, final String requestMethod,
                                                final JSONObject jsonObject,
                                                final int flags) {
        // Same as threadRequest, but observeOn moves emissions onto the scheduler returned by
        // Clock.wrap(AndroidMainThreadScheduler.instance()).
        return threadRequest(uri, requestMethod, jsonObject, flags)
                .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()));
    }

    @Override
    public Observable<HttpResponse> dataRequest(final URI uri, final String requestMethod,
                                                final byte[] data,
                                                final Map<String, String> headers) {
        // Raw-byte counterpart of request, with the same observeOn wrapping around
        // threadDataRequest.
        return threadDataRequest(uri, requestMethod, data, headers)
                .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()));
    }

    @Override
    public Observable<HttpResponse> threadDataRequest(final URI uri, final String requestMethod,
                                                      final byte[] data,
                                                      final Map<String, String> headers) {
        // Work starts only on subscribe, and each subscription spawns its own Thread, so
        // subscribing twice sends the request twice. It emits one HttpResponse and completes, or
        // signals onError on IOException, unless the subscriber unsubscribes first, in which case
        // nothing is emitted.
        return Observable.unsafeCreate(subscriber -> {
            new Thread(() -> {
                // Registered with the subscriber so that the isUnsubscribed checks between stages
                // can stop the work once the consumer unsubscribes.
                Subscription subscription = Subscriptions.empty();
                subscriber.add(subscription);

                HttpURLConnection urlConnection = null;
                try {

                    // openConnection returns an HttpsURLConnection for https URIs, which receives
                    // the TLS settings below; plain http connections skip them.
                    urlConnection = (HttpURLConnection) uri.toURL().openConnection();
                    urlConnection.setUseCaches(false);
                    // Converts seconds to milliseconds: a timeout of 60 gives 60000 ms for
                    // connecting and the same for each read.
                    urlConnection.setConnectTimeout(mDefaultRequestTimeout * 1000);
                    urlConnection.setReadTimeout(mDefaultRequestTimeout * 1000);

                    if (urlConnection instanceof HttpsURLConnection) {
                        HttpsURLConnection sslConnection = (HttpsURLConnection) urlConnection;
                        // Every HTTPS request uses the socket factory carrying the mode-specific
                        // trust manager built in the constructor.
                        sslConnection.setSSLSocketFactory(mSocketFactory);
                        if (mHostnameVerifier != null) {
                            sslConnection.setHostnameVerifier(mHostnameVerifier);
                        }
                    }

                    // First cancellation point, before any bytes are sent; returning here still
                    // reaches finally and disconnects.
                    if (subscription.isUnsubscribed()) {
                        return;
                    }

                    urlConnection.setRequestMethod(requestMethod);
                    // The default headers need to take least priority
                    // This will guarantee that the values are overwritten if on request header should be unique to the
                    // default set. (i.e. Authorization)
                    final Map<String, String> requestHeaders = new HashMap<>(mDefaultHeaders);
                    if (headers != null) {
                        requestHeaders.putAll(headers);
                    }
                    for (final Map.Entry<String, String> requestHeader : requestHeaders.entrySet()) {
                        urlConnection.setRequestProperty(requestHeader.getKey(),
                                requestHeader.getValue());
                    }
                    // A null body opens no output stream, so GET and DELETE calls from
                    // threadRequest go out without a body.
                    if (data != null) {
                        urlConnection.setDoOutput(true);
                        OutputStream os = urlConnection.getOutputStream();
                        os.write(data);
                        os.flush();
                    }

                    if (subscription.isUnsubscribed()) {
                        return;
                    }

                    // make the request
                    final int responseCode = urlConnection.getResponseCode();

                    byte[] responseData = NO_RESPONSE_BYTES;
                    // Status 400 and above reads the error stream, which is null when the server
                    // sent no body; lower codes read the normal stream. A 404 with no body
                    // therefore yields an empty array rather than an exception.
                    final InputStream is = responseCode >= 400 ? urlConnection.getErrorStream() :
                            urlConnection.getInputStream();

                    if (is != null) {
                        final BufferedInputStream isr = new BufferedInputStream(is);
                        final ByteArrayOutputStream osm = new ByteArrayOutputStream();

                        // Copies the body in 512-byte chunks and stops early if the subscriber
                        // unsubscribes; such a partial body is then dropped by the check below.
                        byte[] chunk = new byte[512];
                        int count;
                        while (!subscription.isUnsubscribed() && ((count = isr.read(chunk)) != -1)) {
                            osm.write(chunk, 0, count);
                        }
                        responseData = osm.toByteArray();
                    }

                    // Last cancellation point: an unsubscribe during or after the download
                    // suppresses both onNext and onCompleted.
                    if (subscription.isUnsubscribed()) {
                        return;
                    }

                    // The response headers are read from the connection here, before finally
                    // disconnects it.
                    subscriber.onNext(new HttpResponse(uri, responseCode, responseData, urlConnection.getHeaderFields()));
                    subscriber.onCompleted();

                } catch (IOException e) {
                    subscriber.onError(e);
                } finally {
                    // Runs on every exit path, including the early returns, releasing the
                    // connection.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }).start();
        });
    }

    @Override
    public Observable<JsonHttpResponse> threadRequest(final URI uri, final String requestMethod,
                                                      final JSONObject jsonObject,
                                                      final int flags) {
        // A null jsonObject means no body at all, not an empty JSON object.
        final String body = jsonObject == null ? null : jsonObject.toString();

        // flag 0x100 suppresses request/response logging
        if ((flags & 0x100) == 0) {
            LOG.debug("{} {} {}", requestMethod, uri.toString(), body != null ? "Body = " + body : "No-Body");
        }

        final byte[] requestBody = body == null ? null : body.getBytes(StandardCharsets.UTF_8);

        // headers stays null unless there is a non-empty UTF-8 body, so only requests with content
        // send Content-Type: application/json, added on top of the default headers.
        Map<String, String> headers = null;
        if (requestBody != null && requestBody.length > 0) {
            headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
        }

        // Maps each raw response to a JsonHttpResponse: an empty body yields a null json, a parse
        // failure becomes an error emission, and every status code, including 4xx and 5xx, is
        // passed through rather than treated as an error.
        return threadDataRequest(uri, requestMethod, requestBody, headers).flatMap((httpResponse) -> {

            JSONObject json;
            // A zero-byte body, including the NO_RESPONSE_BYTES case, skips parsing and produces a
            // null json.
            if (httpResponse.getData().length > 0) {

                if ((flags & 0x100) == 0) {
                    LOG.debug("{} response length = {}", uri.toString(), httpResponse.getData().length);
                }

                try {
                    String responseBody = new String(httpResponse.getData(), StandardCharsets.UTF_8);
                    // A body of exactly two characters, the JSON empty-string literal "", is
                    // turned into an empty object instead of being handed to the JSONObject
                    // parser.
                    if (responseBody.length() == 2 && responseBody.contains("\"\"")) {
                        json = new JSONObject();
                    } else {
                        json = new JSONObject(responseBody);
                    }
                } catch (JSONException e) {
                    LOG.warn(String.format(Locale.getDefault(), "%s %s returning invalid JSON. HTTP status = %d", requestMethod, uri.toString(), httpResponse.getStatusCode()), e);
                    return Observable.error(e);
                }
            } else {
                json = null;
            }

            return Observable.just(new JsonHttpResponse(uri, httpResponse.getStatusCode(), json, httpResponse.getHeaders()));
        });
    }

    @Override
    public Observable<JsonHttpResponse> get(final URI uri) {
        // Convenience overloads pass flags 0, so the request and response are logged at debug
        // level.
        return request(uri, "GET", null, 0);
    }

    @Override
    public Observable<JsonHttpResponse> get(URI uri, int flags) {
        return request(uri, "GET", null, flags);
    }

    @Override
    public Observable<JsonHttpResponse> post(final URI uri, final JSONObject jsonObject) {
        return request(uri, "POST", jsonObject, 0);
    }

    @Override
    public Observable<JsonHttpResponse> post(URI uri, JSONObject jsonObject, int flags) {
        return request(uri, "POST", jsonObject, flags);
    }

    @Override
    public Observable<JsonHttpResponse> delete(final URI uri) {
        return request(uri, "DELETE", null, 0);
    }

    @Override
    public Observable<JsonHttpResponse> delete(URI uri, int options) {
        // options is passed through as the flags bit set; for example, 0x100 suppresses logging.
        return request(uri, "DELETE", null, options);
    }
}
