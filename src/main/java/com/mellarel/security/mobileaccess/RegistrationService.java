/*
 * Runs the invitation-to-credential registration flow and reports through listener callbacks.
 * start fetches the invitation; a register href leads straight to transitionToRegistration, while
 * a confirm href first goes through transitionToSmsVerification, which posts a user-supplied code
 * and on status 200 continues to registration with that code. transitionToRegistration decides the
 * second-factor type, possibly by asking the listener. registerFidoCredentials then removes any
 * existing credential for the same facility before registerCredentials creates a local credential,
 * posts it with our end-to-end public key and stores the returned session URI. Registration
 * outcomes end in onRegistrationCompleted with either a credential or an error, while failures in
 * the SMS step go to the SmsVerificationListener.
 */
package com.mellarel.security.mobileaccess;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.mellarel.rx.Observable;
import com.mellarel.rx.functions.Action1;
import com.mellarel.security.fidoauthenticators.FidoUAFException;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives registration of mobile credentials from an invitation.
 */
class RegistrationService {
  private static final Logger LOG = LoggerFactory.getLogger(RegistrationService.class);

  private final MobileCredentialService mMobileCredentialService;
  private final NetworkService mNetwork;
  private final Environment mEnvironment;
  /**
   * Sent as the smsAppHash query parameter, and only on the initial invitation GET.
   */
  private final String mSmsRetrieverHash;
  /**
   * Supplies the public key that registerCredentials adds to the registration body as e2eKey.
   */
  private final E2eEncryptionService mE2eEncryptionService;

  RegistrationService(NetworkService network, MobileCredentialService mobileCredentialService,
                      Environment environment, String smsRetrieverHash,
                      E2eEncryptionService e2eEncryptionService) {
    mNetwork = network;
    mMobileCredentialService = mobileCredentialService;
    mEnvironment = environment;
    mSmsRetrieverHash = smsRetrieverHash;
    mE2eEncryptionService = e2eEncryptionService;
  }

  /**
   * Status 410 is accepted here alongside success codes, so onNext can report it as InvitationGone
   * rather than as an error.
   */
  private Observable<JsonHttpResponse> getInvitation(final URI uri) {
    return mNetwork.get(appendQueryParams(uri, null, mSmsRetrieverHash), 256)
      .lift(new ExpectSuccessStatusCodeOr<>(410));
  }

  /**
   * Rebuilds the URI from scheme, host, port, path and query, then appends confirmationCode and
   * smsAppHash when each is non-null; user info and fragment are not copied. For a URI whose query
   * is a=1, a code of 1234 with no hash gives the query a=1&confirmationCode=1234, and with no
   * existing query the result ends in ?confirmationCode=1234.
   */
  private static URI appendQueryParams(URI uri, Integer confirmationCode, String smsAppHash) {
    //
    // The `URI` class provides no way to *append* to an existing query string, so the URI is
    // rebuilt by hand.
    //

    StringBuilder url = new StringBuilder();
    url.append(uri.getScheme());
    url.append("://");
    url.append(uri.getHost());
    // getPort returns -1 when the URI has no explicit port, so the colon is written only for a
    // real one.
    if (uri.getPort() > 0) {
      url.append(":");
      url.append(uri.getPort());
    }
    if (uri.getPath() != null && !uri.getPath().isEmpty()) {
      url.append(uri.getPath());
    }

    // query
    String firstDelimiter = "?";
    if (uri.getQuery() != null && !uri.getQuery().isEmpty()) {
      url.append(firstDelimiter);
      url.append(uri.getQuery());
      // Once any parameter is present, each later one must be joined with an ampersand, so the
      // delimiter switches here and again after the code.
      firstDelimiter = "&";
    }

    // The code is an int, so its decimal text needs no encoding, unlike the hash below.
    if (confirmationCode != null) {
      url.append(firstDelimiter);
      url.append("confirmationCode=");
      url.append(confirmationCode);
      firstDelimiter = "&";
    }
    if (smsAppHash != null) {
      url.append(firstDelimiter);
      url.append("smsAppHash=");
      try {
        url.append(URLEncoder.encode(smsAppHash, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        // Every Java platform is required to support UTF-8, so this branch is not expected to run.
        throw new FatalError("Can't URLEncode smsAppHash of " + smsAppHash);
      }
    }

    // fragment is not carried over

    String urlString = url.toString();
    try {
      return new URI(urlString);
    } catch (URISyntaxException e) {
      // A rebuilt string that does not parse becomes a FatalError rather than a checked exception
      // for callers.
      throw new FatalError("Can't append confirmationCode to URI", e);
    }
  }

  /**
   * POSTs with a null body; 404, 409 and 410 are let through as responses so the SMS onNext can
   * map each one to a specific SmsVerificationError.
   */
  private Observable<JsonHttpResponse> respondWithConfirmationCode(URI uri, int confirmationCode) {
    return mNetwork.post(appendQueryParams(uri, confirmationCode, null), null, 256)
      .lift(new ExpectSuccessStatusCodeOr<>(404, 409, 410));
  }

  /**
   * Chains local credential registration, the server POST and the storing of the session URI, and
   * delivers the outcome on the main-thread scheduler.
   */
  private Observable<JsonHttpResponse> registerCredentials(final URI uri, final Integer confirmationCode,
                                                           InvitationResponse invitationResponse,
                                                           SecondFactorAuthenticationType authType) {
    // Decoded once, so the same id can set the session URI on success and delete the local
    // credential on any failure.
    final byte[] credentialId = Util.decodeBase64(invitationResponse.getId());
    final byte[] e2eePublicKey;
    try {
      // The key is fetched before the Observable is built, so a failure here throws FatalError to
      // the caller synchronously instead of reaching the fail callback.
      e2eePublicKey = mE2eEncryptionService.getOurPublicKey();
    } catch (EncryptionError encryptionError) {
      throw new FatalError("e2eEncryptionService.getOurPublicKeyForTransport should never fail at this point");
    }

    return mMobileCredentialService.registerCredential(invitationResponse, authType)
      .flatMap(jsonObject -> {
        try {
          jsonObject.put("e2eKey", Util.encodeBase64(e2eePublicKey));
        } catch (JSONException e) {
          throw new FatalError("can't append e2eKey to json response", e);
        }
        // The hash is left off so that it goes only with the invitation GET, and a null
        // confirmationCode leaves just the original query; only success status codes pass this
        // call.
        return mNetwork.post(appendQueryParams(uri, confirmationCode, /* explicitly null */ null), jsonObject, 256)
          .lift(new ExpectSuccessStatusCode<>());
      })
      .flatMap(registrationResponse -> {
        JSONWrapper root = new JSONWrapper(registrationResponse.getJson());
        URI sessionUri = root.get("session").get("href").asURI();
        // Without a session href the server response still flows on unchanged, and no session URI
        // is stored against the credential.
        if (sessionUri == null) {
          LOG.warn("The Gallagher Command Centre Cloud did not respond with a session.href property");
          return Observable.just(registrationResponse);
        }
        return mMobileCredentialService.setSessionUriById(credentialId, sessionUri)
          .map(mobileCredential -> registrationResponse);
      })
      .doOnError(throwable -> mMobileCredentialService.deleteMobileCredential(credentialId).subscribe())
      .observeOn(Clock.wrap(AndroidMainThreadScheduler.instance()));
  }

  /**
   * Entry point of the flow; every path out of the invitation fetch ends in a listener callback,
   * either here or further along in the registration or SMS steps.
   */
  void start(final URI uri, final RegistrationListener registrationListener) {
    getInvitation(uri)
      .subscribe(new NextErrorSubscriber<JsonHttpResponse>() {


        @Override
        public void onError(Throwable throwable) {
          if (throwable instanceof InvalidHttpStatusCodeException) {
            InvalidHttpStatusCodeException invalidHttpStatusCodeException =
              (InvalidHttpStatusCodeException) throwable;
            // Only 404 gets its own error; any other status that arrives as an exception is
            // reported as Unexpected with the code in its message.
            if (invalidHttpStatusCodeException.getStatusCode() == 404) {
              registrationListener.onRegistrationCompleted(
                null,
                new RegistrationError.InvitationNotFound()
              );
            } else {
              registrationListener.onRegistrationCompleted(
                null,
                new RegistrationError.Unexpected("Unexpected status code returned " + invalidHttpStatusCodeException.getStatusCode())
              );
            }
          } else if (throwable instanceof UnknownHostException
          || throwable instanceof SocketException
          || throwable instanceof SSLException) {
            // connectivity and TLS failures are reported as network failures
            registrationListener.onRegistrationCompleted(null, new RegistrationError.NetworkFailure(throwable));
          } else {
            // Any other failure is reported as a generic Unexpected that does not carry the
            // throwable.
            registrationListener.onRegistrationCompleted(null, new RegistrationError.Unexpected("Unexpected"));
          }
        }

        @Override
        public void onNext(JsonHttpResponse jsonHttpResponse) {
          // The listener callbacks below are expected to run on the main thread, and this line
          // checks that.
          Util.verifyMainThread();

          if (jsonHttpResponse.getStatusCode() == 410) {
            registrationListener.onRegistrationCompleted(null, new RegistrationError.InvitationGone());
            return;
          }

          JSONObject apiResponse = jsonHttpResponse.getJson();
          if (apiResponse == null) {
            registrationListener.onRegistrationCompleted(
              null,
              new RegistrationError.Unexpected()
            );
            return;
          }

          JSONWrapper root = new JSONWrapper(apiResponse);
          // A register href takes precedence, and a confirm href is used only when no register
          // href string is found.
          if (root.get("register").get("href").asString() != null) {
            transitionToRegistration(apiResponse, null, registrationListener);
          } else if (root.get("confirm").get("href").get() != null) {
            // The SMS step needs the extended listener, since only it can ask the user for the
            // verification code.
            if (registrationListener instanceof SmsRegistrationListener) {
              transitionToSmsVerification(apiResponse, (SmsRegistrationListener) registrationListener);
            } else {
              registrationListener.onRegistrationCompleted(
                null,
                new RegistrationError.Unexpected("No SmsRegistrationListener")
              );
            }
          } else {
            registrationListener.onRegistrationCompleted(
              null,
              new RegistrationError.Unexpected("Gallagher Cloud returned an unexpected response")
            );
          }
        }
      });
  }

  /**
   * confirmationCode is null when called from start and holds the verified code when called from
   * the SMS step, so the registration POST carries it only after SMS confirmation.
   */
  private void transitionToRegistration(JSONObject apiResponse,
                                        final Integer confirmationCode,
                                        final RegistrationListener registrationListener) {
    try {
      // Constructing InvitationResponse may throw RegistrationError, which the catch below reports
      // as a completed-with-error callback.
      final InvitationResponse invitationResponse = new InvitationResponse(apiResponse);
      // A credential without a second factor registers with a null auth type; with a second factor
      // but no enrolled biometrics, PIN is chosen without asking; otherwise the listener picks the
      // type and may cancel.
      if (!invitationResponse.isSecondFactor()) {
        registerFidoCredentials(invitationResponse, confirmationCode, registrationListener, null);
      } else if (!mEnvironment.isBiometricsEnrolled()) {
        registerFidoCredentials(invitationResponse, confirmationCode, registrationListener, SecondFactorAuthenticationType.PIN);
      } else {
        registrationListener.onAuthenticationTypeSelectionRequested((confirmed, authType) -> {
          if (!confirmed) {
            registrationListener.onRegistrationCompleted(null, new RegistrationError.UserCancelledRegistration());
            return;
          } else if (authType == null) {
            registrationListener.onRegistrationCompleted(null, new RegistrationError.Unexpected("Expecting a SecondFactorAuthenticationType when selection completes"));
            return;
          }
          registerFidoCredentials(invitationResponse, confirmationCode, registrationListener, authType);
        });
      }
    } catch (RegistrationError e) {
      registrationListener.onRegistrationCompleted(null, e);
    }
  }

  private void registerFidoCredentials(final InvitationResponse invitationResponse,
                                       final Integer confirmationCode,
                                       final RegistrationListener registrationListener,
                                       final SecondFactorAuthenticationType authType) {
    // Builds the success and fail handlers first, because both the direct path and the
    // delete-then-register path subscribe with them.
    Action1<JsonHttpResponse> success = jsonHttpResponse -> {
      JSONWrapper result = new JSONWrapper(jsonHttpResponse.getJson());
      RegistrationResponse registrationResponse = new RegistrationResponse(result);
      // A response lacking a session URI is reported as an error here even though the server call
      // succeeded.
      if (registrationResponse.getSessionUri() == null) {
        registrationListener.onRegistrationCompleted(null,
          new RegistrationError.Unexpected("registrationResponse did not return session href"));
        return;
      }
      // The new credential takes its id and facility details from the invitation, its session URI
      // and extra data from the server response, and the current time as its date.
      registrationListener.onRegistrationCompleted(new DefaultMobileCredential(invitationResponse.getId(),
        invitationResponse.getFacilityId(),
        invitationResponse.getFacilityName(),
        registrationResponse.getSessionUri(),
        new Date(),
        invitationResponse.isSecondFactor(),
        registrationResponse.getExtraData(),
        false,
        new ArrayList<>(0)), null);
    };
    Action1<Throwable> fail = throwable -> registrationListener.onRegistrationCompleted(null, mapFidoCredentialError(throwable));
    // Revoked credentials are included in the search, and only the first credential with a
    // matching facility id is considered.
    Optional<MobileCredential> existing = Stream.of(mMobileCredentialService.getMobileCredentials(MobileCredentialFilter.INCLUDE_REVOKED))
      .filter(mobileCredential -> mobileCredential.getFacilityId() == invitationResponse.getFacilityId())
      .findFirst();
    if (!existing.isPresent()) {
      registerCredentials(invitationResponse.getRegisterHref(), confirmationCode, invitationResponse, authType)
        .subscribe(success, fail);
      return;
    }
    // A credential for the same facility already exists: delete it before registering the new one.
    final MobileCredential existingCredential = existing.get();
    // Deletion goes through the provider singleton, and registration starts only from its callback
    // once the delete reports no error, so the old credential is removed before the new one is
    // created.
    MobileAccessProvider.getInstance().deleteMobileCredential(
      existingCredential,
      DeleteOption.DEFAULT,
      (mobileCredential, throwable) -> {
        if(throwable != null) {
          LOG.error("Failed to delete duplicate credential (site = {}) on the cloud.", existingCredential.getFacilityName(), throwable);
          if (throwable instanceof CloudNetworkConnectionError.NetworkFailure) {
            registrationListener.onRegistrationCompleted(null, new RegistrationError.NetworkFailure(throwable));
            return;
          }

          // Prefers the cause's message, so a wrapped failure reports its underlying text; network
          // failures were already reported above.
          Throwable cause = throwable.getCause();
          String msg = cause != null ? cause.getMessage() : throwable.getMessage();
          registrationListener.onRegistrationCompleted(null, new RegistrationError.Unexpected(msg));
        } else {
          registerCredentials(invitationResponse.getRegisterHref(), confirmationCode, invitationResponse, authType)
            .subscribe(success, fail);
        }
      }
    );
  }

  private void transitionToSmsVerification(JSONObject apiResponse,
                                           final SmsRegistrationListener registrationListener) {
    // The listener supplies the code the user entered and a listener for that attempt's outcome;
    // the confirm href is read again from the saved invitation each time this runs.
    registrationListener.onSmsVerificationCodeRequested((confirmationCode, smsVerificationListener) -> {
      JSONWrapper root = new JSONWrapper(apiResponse);
      String confirmSmsHref = root.get("confirm").get("href").asString();

      if (confirmSmsHref == null) {
        smsVerificationListener.onSmsVerificationError(
          new SmsVerificationError.Unexpected("confirmSmsHref is null")
        );
        return;
      }

      URI confirmSmsUri;
      try {
        confirmSmsUri = new URI(confirmSmsHref);
      } catch (URISyntaxException e) {
        smsVerificationListener.onSmsVerificationError(
          new SmsVerificationError.Unexpected("confirmSmsHref was not a valid URI")
        );
        return;
      }

      respondWithConfirmationCode(confirmSmsUri, confirmationCode)
        .subscribe(new NextErrorSubscriber<JsonHttpResponse>() {
          @Override
          public void onError(Throwable throwable) {
            // Failures of the request itself, as opposed to the statuses let through, are all
            // wrapped as Unexpected.
            smsVerificationListener.onSmsVerificationError(
              new SmsVerificationError.Unexpected(throwable)
            );
          }

          @Override
          public void onNext(JsonHttpResponse jsonHttpResponse) {
            final SmsVerificationError smsVerificationError;
            // Each permitted status maps to one outcome: 404 is an expired invitation, 409 a wrong
            // code, 410 too many messages sent, 200 alone is success, and any other code reaching
            // here is Unexpected.
            switch (jsonHttpResponse.getStatusCode()) {
              case 200:
                smsVerificationError = null;
                break;
              case 404:
                smsVerificationError = new SmsVerificationError.InvitationExpired();
                break;
              case 409:
                smsVerificationError = new SmsVerificationError.VerificationCodeIncorrect();
                break;
              case 410:
                smsVerificationError = new SmsVerificationError.TooManySmsMessagesSent();
                break;
              default:
                smsVerificationError = new SmsVerificationError.Unexpected("Unhandled HTTP status code " + jsonHttpResponse.getStatusCode());
                break;
            }

            if (smsVerificationError != null) {
              smsVerificationListener.onSmsVerificationError(smsVerificationError);
            } else {
              smsVerificationListener.onSmsVerificationSucceeded();

              JSONObject apiResponse = jsonHttpResponse.getJson();
              if (apiResponse == null) {
                smsVerificationListener.onSmsVerificationError(
                  new SmsVerificationError.Unexpected("Confirmation response returned null JSON")
                );
                return;
              }

              // Continues to registration with the confirmed code, so the registration POST
              // carries it as a query parameter.
              transitionToRegistration(apiResponse, confirmationCode, registrationListener);
            }

          }
        });
    });
  }

  /**
   * Maps a registration failure to a RegistrationError by checking the FIDO exception types in
   * turn. Cancellation from any of them becomes UserCancelledRegistration, a not-enrolled
   * registration result becomes UserNotEnrolled, and a lockout error code becomes
   * SecondFactorLockedOut. Anything unmatched falls through to Unexpected carrying the throwable's
   * message.
   */
  private static RegistrationError mapFidoCredentialError(Throwable throwable) {
    if (throwable instanceof FidoRegistrationException) {
      FidoRegistrationException e = (FidoRegistrationException) throwable;
      if (e.getResult() == FidoResult.CANCELED) {
        return new RegistrationError.UserCancelledRegistration();
      } else if (e.getResult() == FidoResult.USER_NOT_ENROLLED) {
        return new RegistrationError.UserNotEnrolled();
      }
    }
    if (throwable instanceof FidoAuthenticationException) {
      FidoAuthenticationException e = (FidoAuthenticationException) throwable;
      if (e.getResult() == FidoResult.CANCELED) {
        return new RegistrationError.UserCancelledRegistration();
      }
    }
    if(throwable instanceof FidoUAFException) {
      FidoUAFException e = (FidoUAFException) throwable;
      switch (e.getErrorCode()) {
        case USER_LOCKOUT:
          return new RegistrationError.SecondFactorLockedOut();
        case USER_CANCELLED:
          return new RegistrationError.UserCancelledRegistration();
        default:
          break;
      }
    }
    return new RegistrationError.Unexpected(throwable.getMessage());
  }

}
