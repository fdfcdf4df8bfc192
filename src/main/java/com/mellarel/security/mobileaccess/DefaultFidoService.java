/*
 * Bridges the app's FIDO UAF flows to two back ends, chosen by AAID:
 * FidoAuthenticatorsHelpers.handleFidoUAFJson, which is handed this object as its
 * FidoASMPersistence store, and processFidoRequest. Registration parses the returned TLV assertion
 * and stores the app ID, aaid and keyId as a credential row; deregistration deletes each row once
 * its back end confirms. Both then publish credential availability on a static subject shared by
 * every instance. The static helpers turn reader TLV bytes into a UAF authentication request, turn
 * the JSON response back into TLV bytes, and map failure throwables to reader connection errors.
 * Each database access opens and closes its own Database in try-with-resources.
 */
package com.mellarel.security.mobileaccess;

import static com.mellarel.rx.Observable.error;
import static com.mellarel.rx.Observable.just;
import static com.mellarel.rx.Observable.merge;
import static com.mellarel.rx.Observable.unsafeCreate;
import static com.mellarel.security.mobileaccess.ArrayUtils.concat;
import static com.mellarel.security.mobileaccess.FidoService.CredentialAvailability.AVAILABLE;
import static com.mellarel.security.mobileaccess.FidoTag.create;
import static com.mellarel.security.mobileaccess.NokNokFidoWrapper.processFidoRequest;
import static com.mellarel.security.mobileaccess.Util.byteArrayToHexString;
import static com.mellarel.security.mobileaccess.Util.decodeBase64UrlSafe;
import static com.mellarel.security.mobileaccess.Util.encodeBase64UrlSafe;
import static com.mellarel.security.mobileaccess.Util.verifyMainThread;
import static org.slf4j.LoggerFactory.getLogger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Subscriber;
import com.mellarel.rx.exceptions.Exceptions;
import com.mellarel.rx.subjects.BehaviorSubject;
import com.mellarel.security.fidoauthenticators.FidoASMPersistence;
import com.mellarel.security.fidoauthenticators.FidoASMPersistenceAppRegistration;
import com.mellarel.security.fidoauthenticators.FidoAuthenticatorsHelpers;
import com.mellarel.security.fidoauthenticators.FidoUAFErrorCode;
import com.mellarel.security.fidoauthenticators.FidoUAFException;
import com.mellarel.security.fidoauthenticators.TitleAndDescription;
import com.mellarel.security.libtlv.Tlv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Implements both FidoService and FidoASMPersistence, so the helper library can call back into the
 * registration methods at the bottom of this class.
 */
class DefaultFidoService implements FidoService, FidoASMPersistence {

  private static final Logger LOG = getLogger(DefaultFidoService.class);

  /**
   * These AAID strings are compared with stored aaid bytes decoded as a String and with the aaid
   * in requests to pick a back end: the three GGL values go to handleFidoUAFJson, while
   * SILENT_NOKNOK and any unknown value go to processFidoRequest.
   */
  private static final String SILENT_NOKNOK = "0041#A002";
  private static final String SILENT_GGL = "0041#A003";
  private static final String FINGERPRINT_GGL = "0041#A004";
  private static final String PIN_GGL = "0041#A006";

  private final DatabaseOpener mDatabase;
  private final Context mContext;
  private final TitleAndDescription.Provider mRegistrationDetailsProvider;
  private final TitleAndDescription.Provider mAuthenticationDetailsProvider;
  private final ApplicationState mApplicationState;

  /**
   * Static, so all instances share one availability stream; a BehaviorSubject replays its latest
   * value to new subscribers, and nothing is emitted until a register or deregister run completes.
   */
  private static final BehaviorSubject<CredentialAvailability> mCredentialAvailabilitySubject =
      BehaviorSubject.create();

  DefaultFidoService(
      Context context,
      ApplicationState applicationState,
      DatabaseOpener database,
      TitleAndDescription.Provider registrationDetailsProvider,
      TitleAndDescription.Provider authenticationDetailsProvider) {
    mContext = context;
    mApplicationState = applicationState;
    mDatabase = database;
    mRegistrationDetailsProvider = registrationDetailsProvider;
    mAuthenticationDetailsProvider = authenticationDetailsProvider;
  }

  @Override
  public Observable<CredentialAvailability> credentialAvailabilityChanged() {
    // distinctUntilChanged drops repeats; for example, two registrations that both leave
    // credentials AVAILABLE produce a single emission.
    return mCredentialAvailabilitySubject.asObservable().distinctUntilChanged();
  }

  @Override
  public Observable<FidoRegistrationResponse> register(
      final byte[] appId,
      final String requester,
      List<FidoRegistrationRequest> fidoRegistrationRequests,
      SecondFactorAuthenticationType secondFactorAuthenticationType) {

    // Built once, when register is called, and shared by every request in the list.
    TitleAndDescription regDetails = mRegistrationDetailsProvider.create(requester);

    // Each request is run through its own inner stream, and flatMap merges their responses into
    // one stream.
    return Observable.from(fidoRegistrationRequests)
        .flatMap(
            requestToUse -> {
              FidoAuthenticatorPolicy policy = requestToUse.getPolicy();

              // Determine whether the reader is requesting:
              // 1. A single factor request, i.e. a silent authenticator
              // 2. A two factor request, i.e. a fingerprint/biometric or pin authenticator
              try {
                // The silent check comes first, so a policy that allows both kinds gets type 512;
                // 512 is 0x200, the bit that generateAuthenticationRequest treats as a silent
                // request.
                if (policy.canUseSilentAuthenticator()) {
                  requestToUse.forcePolicyAuthType(512);
                } else if (policy.canUseTwoFactorAuthenticator()) {
                  // A missing second-factor type fails only the two-factor branch; silent requests
                  // never look at it.
                  if (secondFactorAuthenticationType == null) {
                    return error(
                        new FidoRegistrationException("Second factor authentication type required"));
                  }

                  // BIOMETRIC and FINGERPRINT both force type 2; any other non-null type forces
                  // type 4.
                  if (secondFactorAuthenticationType
                      == SecondFactorAuthenticationType.BIOMETRIC) {
                    requestToUse.forcePolicyAuthType(2);
                  } else if (secondFactorAuthenticationType
                      == SecondFactorAuthenticationType.FINGERPRINT) {
                    requestToUse.forcePolicyAuthType(2);
                  } else {
                    requestToUse.forcePolicyAuthType(4);
                  }
                } else {
                  // FatalError is not a JSONException, so it is not caught by the handler below.
                  throw new FatalError("Passed policy cannot use single or second factor!");
                }
              } catch (JSONException e) {
                return error(new FidoRegistrationException("Couldn't modify FIDO policy object"));
              }

              JSONObject request = requestToUse.toJson();
              // org.json escapes forward slashes as "\/"; the replace turns them back into plain
              // "/" in the serialized one-element array before it is passed on.
              String requestArray =
                  new JSONArray().put(request).toString().replace("\\/", "/");

              // Passing this as the persistence store means any registration the helper records
              // goes through addRegistration below.
              return FidoAuthenticatorsHelpers.handleFidoUAFJson(
                      requestArray,
                      mContext,
                      DefaultFidoService.this,
                      regDetails,
                      mContext.getPackageName())
                  .flatMap(
                      result -> {
                        try {
                          // The helper's message is parsed as a JSON array, and only its first
                          // object is kept as the response.
                          return just(new JSONArray(result.message).getJSONObject(0));
                        } catch (JSONException e) {
                          return error(
                              new FidoRegistrationException(
                                  "Couldn't parse FIDO return object"));
                        }
                      });
            })
        .map(
            response -> {
              try {
                return new FidoRegistrationResponse(response);
              } catch (JSONException e) {
                // JSONException is checked, so it is wrapped in an unchecked exception and leaves
                // the lambda as a stream error.
                throw Exceptions.propagate(e);
              }
            })
        .flatMap(
            response -> {
              // Only the first assertion in the response is read.
              String credential = response.getAssertion(0).getValue();
              String appIdToUse = response.getHeader().getAppId();
              if (appIdToUse == null) {
                return error(
                    new FidoRegistrationException("Could not find app ID in credential JSON"));
              }

              // The assertion value is base64url text; parse returns null for data it cannot read
              // as TLV, which becomes a registration error.
              Tlv<FidoTag> rtlv = FidoTag.parse(decodeBase64UrlSafe(credential));
              if (rtlv == null) {
                return error(
                    new FidoRegistrationException("Unable to extract assertion from response"));
              }

              // Only the extracted aaid and keyId values are null-checked.
              Tlv<FidoTag> krd = rtlv.get(FidoTag.KRD);
              byte[] aaid = krd.get(FidoTag.AAID).getValue();
              byte[] keyId = krd.get(FidoTag.KEYID).getValue();

              if (aaid == null || keyId == null) {
                return error(
                    new FidoRegistrationException(
                        "Unable to extract aaid or keyId from response"));
              }

              // The row pairs the caller's raw appId bytes with the app ID string from the
              // response header; the write happens synchronously for each response before that
              // response is emitted.
              try (Database database = mDatabase.openDatabase()) {
                database.addFidoCredential(
                    new Database.FidoCredential(appId, appIdToUse, aaid, keyId));
              }

              return just(response);
            })
        .doOnCompleted(
            () ->
                mCredentialAvailabilitySubject.onNext(
                    hasCredentials() ? AVAILABLE : CredentialAvailability.UNAVAILABLE));
  }

  /**
   * The database is opened only to look up the credentials and is closed before the returned
   * stream runs; any throwable, including a database failure, comes back as an error stream
   * instead of being thrown.
   */
  @Override
  public Observable<Void> deregister(final byte[] id) {
    try (Database database = mDatabase.openDatabase()) {
      return deregister(mapFidoCredentials(database.getFidoCredentials(id)));
    } catch (Throwable e) {
      return error(e);
    }
  }

  @Override
  public Observable<Void> deregister(int id) {
    // Same as the byte[] overload, but looks the credentials up by an int key.
    try (Database database = mDatabase.openDatabase()) {
      return deregister(mapFidoCredentials(database.getFidoCredentials(id)));
    } catch (Throwable e) {
      return error(e);
    }
  }

  /**
   * Builds one unsubscribed deregistration stream per credential; the subscription built at the
   * end merges them, deletes the rows and republishes availability.
   */
  private Observable<Void> deregister(final List<FidoCredential> credentials) {

    List<Observable<FidoCredential>> deregistrationRequests = new ArrayList<>();

    for (FidoCredential cred : credentials) {
      String keyId = encodeBase64UrlSafe(cred.getKeyId());
      // The aaid bytes are decoded with the platform default charset so they can be matched
      // against the AAID constants in the switch.
      String aaid = new String(cred.getAaid());

      // Builds a one-element UAF Dereg message by string concatenation: protocol version 1.0, the
      // stored app ID, and a single authenticator given by its aaid and base64url keyID.
      String request =
          "[{\"header\":{"
              + "\"op\":\"Dereg\","
              + "\"upv\":{\"major\":1,\"minor\":0},"
              + "\"appID\":\""
              + cred.getAppId()
              + "\"},"
              + "\"authenticators\":[{"
              + "\"aaid\":\""
              + aaid
              + "\",\"keyID\":\""
              + keyId
              + "\""
              + "}]}]";

      switch (aaid) {
        case SILENT_GGL:
        case FINGERPRINT_GGL:
        case PIN_GGL:
          deregistrationRequests.add(
              FidoAuthenticatorsHelpers.handleFidoUAFJson(
                      request, mContext, DefaultFidoService.this, null, mContext.getPackageName())
                  .map(
                      a -> {
                        // Only NO_ERROR counts as success; any other code becomes a
                        // RuntimeException, which reaches the merged stream as an error.
                        if (a.errorCode == FidoUAFErrorCode.NO_ERROR) {
                          return cred;
                        }
                        throw new RuntimeException("Deregistration failed: " + a.errorCode);
                      }));
          break;

        case SILENT_NOKNOK:
        default:
          // FidoDeregistrationException::new is the error factory for processFidoRequest; each
          // success is mapped back to the credential so the delete step knows which row to remove.
          deregistrationRequests.add(
              processFidoRequest(
                      mContext,
                      request,
                      com.mellarel.security.mobileaccess.FidoDeregistrationException::new,
                      null)
                  .map(success -> cred));
          break;
      }
    }

    // Nothing runs until subscription; subscribing starts all deregistrations through merge, and
    // the inner subscription is added to the outer subscriber so unsubscribing cancels them.
    return unsafeCreate(
        subscriber ->
            subscriber.add(
                merge(deregistrationRequests)
                    .subscribe(
                        new Subscriber<FidoCredential>() {
                          @Override
                          public void onNext(FidoCredential fidoCredential) {
                            // Each credential is deleted as soon as its own deregistration
                            // succeeds, so rows removed before a later failure stay removed.
                            try (Database database = mDatabase.openDatabase()) {
                              database.deleteFidoCredential(fidoCredential.getCredentialId());
                            }
                          }

                          @Override
                          public void onError(Throwable e) {
                            // An error ends the stream without republishing availability.
                            subscriber.onError(e);
                          }

                          @Override
                          public void onCompleted() {
                            // Emits one null Void and then completes. With an empty credential
                            // list the merge completes at once, so callers still get the null and
                            // availability is still republished.
                            subscriber.onNext(null);
                            subscriber.onCompleted();

                            CredentialAvailability availability =
                                hasCredentials()
                                    ? AVAILABLE
                                    : CredentialAvailability.UNAVAILABLE;
                            mCredentialAvailabilitySubject.onNext(availability);
                          }
                        })));
  }

  /**
   * Perform authentication for a reader using the FIDO protocol.
   *
   * <p>Repackages the response in a json array payload
   *
   * @param request The json array payload of the authentication request
   * @param authenticationType Passed through to the authentication
   * @param reader The reader whose name is used as the requester
   * @return A json string containing the authentication response.
   */
  @Override
  public Observable<String> authenticateForReader(
      String request, int authenticationType, Reader reader) {

    // json.get(0) throws JSONException for an empty array, so an empty request returns an error
    // stream before any authentication starts.
    try {
      JSONArray json = new JSONArray(request);
      new JSONWrapper(json.get(0));

      // The caller's authenticationType fills the zeroForAuthenticatedUser parameter, and the
      // reader name becomes the requester shown by the details provider.
      return authenticate(json, authenticationType, reader.getName())
          .map(result -> new JSONArray().put(result).toString())
          .doOnSubscribe(() -> {
            verifyMainThread();
            mApplicationState.setIsAuthenticating(true);
          })
          .doOnUnsubscribe(() -> {
            verifyMainThread();
            mApplicationState.setIsAuthenticating(false);
          });
    } catch (JSONException e) {
      return error(e);
    }
  }

  @Override
  public Observable<JSONObject> authenticate(
      JSONArray requestJsonArray, int zeroForAuthenticatedUser, String requester) {
    // Created unstarted at call time and started only on subscription, so the logged time covers
    // the back end call and not any delay before subscribing.
    StopWatch stopWatch = new StopWatch(false);
    // Only the first request in the array is read for routing; the whole array is still sent to
    // the back end.
    JSONWrapper request = new JSONWrapper(requestJsonArray).get(0);

    // defer postpones aaid extraction and the back end call until subscription, so each
    // subscription sends a fresh request.
    return Observable.defer(
        () -> {
          verifyMainThread();
          stopWatch.start();

          // Only the first aaid of the first authenticator in the first accepted set decides which
          // back end handles the request; a null result is handled just below.
          String aaid =
              request
                  .get("policy")
                  .get("accepted")
                  .get(0) // JSON array. We assume our request only has one authentication option.
                  .get(0) // JSON array. We assume our request only uses one authenticator.
                  .get("aaid")
                  .get(0) // JSON array. We assume our authenticator only has one aaid.
                  .asString();

          if (aaid == null) {
            return error(new FidoAuthenticationException("Unable to extract aaid from request"));
          }

          TitleAndDescription authDetails =
              mAuthenticationDetailsProvider.create(requester);

          Observable<JSONObject> fidoResponse;
          // SILENT_NOKNOK and any unlisted aaid both go to processFidoRequest; only the three GGL
          // AAIDs use the helper library.
          switch (aaid) {
            case SILENT_NOKNOK:
              // The callback posts the flag reset to the main looper, so the state change stays on
              // the main thread whichever thread runs the callback.
              fidoResponse =
                  processFidoRequest(
                          mContext,
                          requestJsonArray.toString(),
                          com.mellarel.security.mobileaccess.FidoAuthenticationException::new,
                          () -> new Handler(Looper.getMainLooper()).post(() -> mApplicationState.setIsAuthenticating(false)));
              break;
            case SILENT_GGL:
            case FINGERPRINT_GGL:
            case PIN_GGL:
              fidoResponse =
                  FidoAuthenticatorsHelpers.handleFidoUAFJson(
                          requestJsonArray.toString(), mContext, this, authDetails, mContext.getPackageName())
                      .flatMap(
                          result -> {
                            try {
                              return just(new JSONArray(result.message).getJSONObject(0));
                            } catch (JSONException e) {
                              return error(
                                  new FidoAuthenticationException(
                                      "Couldn't parse FIDO return object"));
                            }
                          });
              break;
            default:
              fidoResponse =
                  processFidoRequest(
                          mContext,
                          requestJsonArray.toString(),
                          com.mellarel.security.mobileaccess.FidoAuthenticationException::new,
                          () -> new Handler(Looper.getMainLooper()).post(() -> mApplicationState.setIsAuthenticating(false)));
          }

          // Logs the elapsed time for each response; the main-thread check means responses must
          // arrive on the main thread.
          return fidoResponse.doOnNext(
              ignored -> {
                verifyMainThread();
                LOG.info("Completed authentication in {} ms", stopWatch.finish());
              });
        });
  }

  @Override
  public List<FidoCredential> getCredentials(byte[] appId) {
    try (Database database = mDatabase.openDatabase()) {
      List<Database.FidoCredential> credentials = database.getFidoCredentials(appId);
      return mapFidoCredentials(credentials);
    }
  }

  /**
   * The limit is passed straight to the database query.
   */
  @Override
  public byte[] findCredentialToUse(int limit) {
    try (Database database = mDatabase.openDatabase()) {
      return database.findMobileCredentialToUse(limit);
    }
  }

  /**
   * Copies each database row into a FidoCredential in the same order; an empty list gives an empty
   * result.
   */
  private static ArrayList<FidoCredential> mapFidoCredentials(
      List<Database.FidoCredential> databaseCredentials) {
    ArrayList<FidoCredential> out = new ArrayList<>(databaseCredentials.size());
    for (int i = 0; i < databaseCredentials.size(); i++) {
      out.add(new FidoCredential(databaseCredentials.get(i)));
    }
    return out;
  }

  /**
   * Take a list of FIDO credentials and the assertion data received from the reader and turn it
   * into an authentication request that conforms to the FIDO UAF protocol.
   *
   * @param data The data received from the reader.
   * @param service Bytes appended to the challenge.
   * @param credentials The list of associated FIDO credentials; the first one supplies the app ID.
   * @return The JSON authentication request string. It also returns a bool, indicating whether the
   *     default policy was used.
   */
  static FidoJsonResult generateAuthenticationRequest(
      byte[] data, byte[] service, List<FidoCredential> credentials) throws FidoParsingError {

    // Empty data gives INVALID_DATA and no credentials gives INVALID_REGISTRATION; only the first
    // credential's app ID goes into the header.
    if (data.length == 0) {
      throw new FidoParsingError(FidoParsingError.Code.INVALID_DATA);
    }
    if (credentials.isEmpty()) {
      throw new FidoParsingError(FidoParsingError.Code.INVALID_REGISTRATION);
    }
    FidoCredential credential = credentials.get(0);
    boolean useDefaultPolicy = false;
    Tlv<FidoTag> tlv = FidoTag.parse(data);
    if (tlv == null) {
      throw new FidoParsingError(FidoParsingError.Code.INVALID_DATA);
    }

    // Building fido request object
    JSONObject fidoRequest = new JSONObject();
    try {
      // The version value is read as two int16 fields at byte offsets 0 and 2; if either cannot be
      // read, INVALID_VERSION is thrown.
      Tlv<FidoTag> version = tlv.get(FidoTag.CUSTOM_VERSION);
      Short major = version.getInt16(0);
      Short minor = version.getInt16(2);

      if (major == null || minor == null) {
        throw new FidoParsingError(FidoParsingError.Code.INVALID_VERSION);
      }

      JSONObject upv = new JSONObject();
      upv.put("major", major);
      upv.put("minor", minor);

      // Header
      JSONObject header = new JSONObject();
      header.put("upv", upv);
      header.put("op", "Auth");
      header.put("appID", credential.getAppId());
      fidoRequest.put("header", header);

      // Challenge
      byte[] challengeTag = tlv.get(FidoTag.CUSTOM_CHALLENGE).getValue();
      // Without a challenge tag no challenge key is written. Otherwise the tag must be 8 to 64
      // bytes; for example, a 32-byte challenge plus a 4-byte service gives 36 bytes, which
      // base64url encodes to 48 characters.
      if (challengeTag != null) {
        if (challengeTag.length < 8 || challengeTag.length > 64) {
          throw new FidoParsingError(FidoParsingError.Code.INVALID_CHALLENGE);
        }
        byte[] decodedChallenge = concat(challengeTag, service);
        fidoRequest.put("challenge", encodeBase64UrlSafe(decodedChallenge));
      }

      // Policy
      Tlv<FidoTag> policy = tlv.get(FidoTag.CUSTOM_SIMPLE_POLICY);
      Tlv<FidoTag> policyWithAaid = tlv.get(FidoTag.CUSTOM_SIMPLE_POLICY_WITH_AAID);

      // A non-empty simple policy takes precedence over the AAID policy; if both are empty the
      // request has no policy key.
      if (!policy.isEmpty()) {
        // Extract int32 from policy
        Integer policyInteger = policy.getInt32(0);

        // Requires both getLength() to be exactly 6 and a readable int32 at offset 0.
        if (policy.getLength() != 6 || policyInteger == null) {
          throw new FidoParsingError(FidoParsingError.Code.INVALID_POLICY);
        }

        // Bit 0x200 marks a silent authentication type
        boolean readerWantsSilentAuthType = (policyInteger & 0x200) != 0;

        // Example: a policy of 0x204 has bit 0x200 set, so only credentials whose aaid equals
        // SILENT_GGL are kept; a policy of 0x004 keeps every credential except SILENT_GGL ones,
        // including SILENT_NOKNOK ones, which this test does not treat as silent.
        List<String> acceptedAaids = new ArrayList<>();
        for (FidoCredential cred : credentials) {
          String aaid = new String(cred.getAaid());
          boolean isLocalSilentAuthenticator = SILENT_GGL.equals(aaid);
          if ((readerWantsSilentAuthType && isLocalSilentAuthenticator)
              || (!readerWantsSilentAuthType && !isLocalSilentAuthenticator)) {
            acceptedAaids.add(aaid);
          }
        }

        // The first matching aaid, in credential order, becomes the only accepted authenticator.
        if (!acceptedAaids.isEmpty()) {
          // The app has a corresponding authentication type, choose that one
          fidoRequest.put(
              "policy", new JSONObject().put("accepted", createPolicyUsingAaid(acceptedAaids.get(0))));
        } else {
          // We didn't find a policy that corresponds to the mobile app capabilities
          // Default to using a silent authenticator
          fidoRequest.put("policy", new JSONObject().put("accepted", createPolicyUsingAaid(SILENT_GGL)));
          // The flag is returned to the caller to show that the SILENT_GGL fallback was used, even
          // though no credential matched.
          useDefaultPolicy = true;
        }
      } else {
        if (!policyWithAaid.isEmpty()) {
          // The AAID bytes must give exactly 8 hex digits; otherwise the error is logged and the
          // request goes out without a policy.
          byte[] aaidBytes = policyWithAaid.getValue();

          if (aaidBytes != null) {
            String policyAaid = strippedAaidHexBytesToAaidString(aaidBytes);
            if (policyAaid != null) {
              fidoRequest.put("policy", new JSONObject().put("accepted", createPolicyUsingAaid(policyAaid)));
            } else {
              LOG.error("Unable to parse AAID");
            }
          }
        }
      }

    } catch (JSONException e) {
      // Only JSONException is converted here; FidoParsingError thrown inside the try passes
      // straight through to the caller.
      throw new FatalError("Failed to convert Authentication Request byte array to JSON", e);
    }

    // Wrapped in brackets to form the one-element array that authenticate reads with get(0).
    return new FidoJsonResult("[" + fidoRequest.toString() + "]", useDefaultPolicy);
  }

  /**
   * Take an authentication response from the FIDO protocol running on a device as a JSON string and
   * convert it into a byte array, which can be sent as authentication assertion data to the reader.
   * The final challenge parameters and the protocol version are written as TLV entries, followed by
   * the Base64url-decoded assertion.
   *
   * @param json The fido assertion JSON as a string containing the serialised Assertion object.
   * @return The authentication response data byte array.
   */
  static byte[] authenticationResponseJsonToByteArray(String json) {
    // Output order is the final challenge TLV, then the version TLV, then the raw assertion bytes;
    // each part is skipped when its JSON field is missing.
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    try {
      JSONWrapper response = new JSONWrapper(json).get(0);

      String fcParams = response.get("fcParams").asString(); // Base64url
      if (fcParams != null) {
        Tlv<FidoTag> fcParamsTlv =
            create(FidoTag.CUSTOM_CHALLENGE_FINAL, decodeBase64UrlSafe(fcParams));
        out.write(fcParamsTlv.serialize());
      }

      // Don't need appId, we already have that internally
      JSONWrapper upv = response.get("header").get("upv");
      Integer major = upv.get("major").asInteger();
      Integer minor = upv.get("minor").asInteger();
      if (major != null && minor != null) {
        // Four bytes, little-endian, major then minor; for example, major 1 and minor 0 give 01 00
        // 00 00. This matches the offsets 0 and 2 read in generateAuthenticationRequest.
        Tlv<FidoTag> upvTlv =
            create(
                FidoTag.CUSTOM_VERSION,
                ByteBuffer.allocate(4)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .putShort(major.shortValue())
                    .putShort(minor.shortValue())
                    .array());
        out.write(upvTlv.serialize());
      }

      // The assertion itself is appended as is
      String assertionString = response.get("assertions").get(0).get("assertion").asString();
      if (assertionString != null) {
        out.write(decodeBase64UrlSafe(assertionString));
      }

    } catch (IOException e) {
      throw new FatalError("Failed to convert Authentication Response JSON to byte array", e);
    }

    return out.toByteArray();
  }

  /**
   * Produces [[{"aaid":[aaid]}]], one accepted set with one authenticator and one aaid, which is
   * the exact path authenticate follows to read the aaid back.
   */
  private static JSONArray createPolicyUsingAaid(String aaid) {
    try {
      return new JSONArray()
          .put(new JSONArray().put(new JSONObject().put("aaid", new JSONArray().put(aaid))));
    } catch (JSONException e) {
      throw new FatalError("can't createPolicyUsingAaid: " + aaid, e);
    }
  }

  /**
   * A 4-byte value gives 8 hex digits, which become the first four digits, "#", and the last four;
   * any other length returns null.
   */
  static String strippedAaidHexBytesToAaidString(final byte[] bytes) {
    final String hexString = byteArrayToHexString(bytes);
    if (hexString.length() != 8) {
      return null;
    }
    return hexString.substring(0, 4) + "#" + hexString.substring(4);
  }

  /**
   * Check whether the exception passed in is an InvalidFidoResponse exception and if so attempt to
   * extract a legacy FidoResult.
   *
   * @param throwable the Throwable to check.
   * @return the FidoResult extracted or null if none could be extracted.
   */
  private static FidoResult tryExtractLegacyFidoResult(Throwable throwable) {
    // Only handles an InvalidFidoResponse whose direct cause is a FidoAuthenticationException
    // carrying a result.
    if (throwable instanceof AuthenticationException.InvalidFidoResponse) {
      Throwable sourceCause = throwable.getCause();
      if (sourceCause instanceof FidoAuthenticationException) {
        FidoAuthenticationException fidoAuthenticationException =
            (FidoAuthenticationException) sourceCause;
        return fidoAuthenticationException.getResult();
      }
    }
    return null;
  }

  /**
   * Needs the exception chain InvalidFidoResponse, then a RuntimeException, then a
   * FidoUAFException, and returns that exception's UAF error code.
   */
  private static FidoUAFErrorCode tryExtractFidoResult(Throwable throwable) {
    if (throwable instanceof AuthenticationException.InvalidFidoResponse
        && throwable.getCause() instanceof RuntimeException
        && throwable.getCause().getCause() instanceof FidoUAFException) {
      FidoUAFException fre = (FidoUAFException) throwable.getCause().getCause();
      return fre.getErrorCode();
    }
    return null;
  }

  /**
   * Both extractions run first, and the legacy result wins if present; results taken from FIDO
   * codes carry true, the others false. For example, USER_LOCKOUT maps to SecondFactorLockedOut
   * with true.
   */
  static ReaderConnectionErrorResult parseFidoError(final Throwable error) {
    FidoResult errorReason = tryExtractLegacyFidoResult(error);
    FidoUAFErrorCode errorReasonGGLFido = tryExtractFidoResult(error);
    if (errorReason != null) {
      ReaderConnectionError connectionError;
      switch (errorReason) {
        case NO_MATCH:
        case KEY_DISAPPEARED_PERMANENTLY:
        case USER_NOT_ENROLLED:
          connectionError = new ReaderConnectionError.InvalidatedCredential();
          break;
        case CANCELED:
          connectionError = new ReaderConnectionError.UserCancelled();
          break;
        default:
          connectionError =
              new ReaderConnectionError.Unexpected("Disconnected due to error: " + error.getMessage());
          break;
      }
      return new ReaderConnectionErrorResult(connectionError, true);
    } else if (errorReasonGGLFido != null) {
      ReaderConnectionError connectionError;
      switch (errorReasonGGLFido) {
        case KEY_DISAPPEARED_PERMANENTLY:
        case USER_NOT_ENROLLED:
        case NO_SUITABLE_AUTHENTICATOR:
          connectionError = new ReaderConnectionError.InvalidatedCredential();
          break;
        case USER_CANCELLED:
          connectionError = new ReaderConnectionError.UserCancelled();
          break;
        case USER_NOT_RESPONSIVE:
          connectionError = new ReaderConnectionError.UnlockRequired();
          break;
        case USER_LOCKOUT:
          connectionError = new ReaderConnectionError.SecondFactorLockedOut();
          break;
        default:
          connectionError =
              new ReaderConnectionError.Unexpected(
                  String.format("Disconnected due to error: %s", errorReasonGGLFido));
          break;
      }
      return new ReaderConnectionErrorResult(connectionError, true);
    } else if (error instanceof DisconnectError.RemoteClose) {
      return new ReaderConnectionErrorResult(new ReaderConnectionError.RemoteClose(), false);
    } else if (error instanceof SecondFactorError.FidoSecondFactorRequired) {
      return new ReaderConnectionErrorResult(new ReaderConnectionError.SecondFactorRequired(), false);
    } else if (error instanceof SecondFactorError.SecureAuthenticatorRequired) {
      return new ReaderConnectionErrorResult(new ReaderConnectionError.DeviceSecondFactorRequired(), false);
    }
    // Any throwable not matched above becomes an Unexpected error that wraps it.
    return new ReaderConnectionErrorResult(new ReaderConnectionError.Unexpected(error), false);
  }

  /**
   * Also called from the register and deregister completion handlers, on whatever thread completes
   * the stream.
   */
  @Override
  public boolean hasCredentials() {
    try (Database database = mDatabase.openDatabase()) {
      return database.containsFidoCredentials();
    }
  }

  /**
   * Called back by the helper library through FidoASMPersistence; each call opens its own database
   * for the lookup.
   */
  @Override
  public FidoASMPersistenceAppRegistration[] getRegistrations(
      final Context context, final String appId, final String requester) {
    try (Database database = mDatabase.openDatabase()) {
      return database.getRegistrations(appId, requester);
    }
  }

  @Override
  public void addRegistration(
      final Context context,
      final String appId,
      final String requester,
      final String aaid,
      final String keyId,
      final String signCounter) {
    // Registration fields are stored as the strings the helper library passes in, including the
    // sign counter.
    try (Database database = mDatabase.openDatabase()) {
      database.addRegistration(appId, requester, aaid, keyId, signCounter);
    }
  }

  @Override
  public void deleteRegistration(
      final Context context,
      final String appId,
      final String requester,
      final String aaid,
      final String keyId) {
    try (Database database = mDatabase.openDatabase()) {
      database.deleteRegistration(appId, requester, aaid, keyId);
    }
  }

  @Override
  public void updateKeyHandle(
      final Context context,
      final String appId,
      final String requester,
      final String aaid,
      final String keyId,
      final String newKeyHandle) {
    try (Database database = mDatabase.openDatabase()) {
      // Only requester, keyId and the new handle are passed on to the database.
      database.updateKeyHandle(requester, keyId, newKeyHandle);
    }
  }

  @Override
  public String getRegistrationCount(final Context context, final String appId) {
    // The count is kept and returned as a String, as the persistence interface defines it.
    try (Database database = mDatabase.openDatabase()) {
      return database.getRegistrationCount(appId);
    }
  }

  @Override
  public void setRegistrationCount(
      final Context context, final String appId, final String registrationCount) {
    try (Database database = mDatabase.openDatabase()) {
      // Stores the count string for the app ID exactly as given.
      database.setRegistrationCount(appId, registrationCount);
    }
  }
}
