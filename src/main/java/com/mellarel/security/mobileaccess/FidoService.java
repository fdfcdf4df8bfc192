package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract FIDO service.
 */
interface FidoService {

    /**
     * Values published by credentialAvailabilityChanged when the credential set changes.
     * hasCredentials answers the same question on demand, without waiting for an event.
     */
    enum CredentialAvailability {
        /**
         * At least one credential exists that can be used.
         */
        AVAILABLE,
        /**
         * No credentials remain, for example after the last one has been deregistered.
         */
        UNAVAILABLE
    }

    /**
     * Returns whether there are any credentials available.
     *
     * @return true if there are credentials available, otherwise false
     */
    boolean hasCredentials();

    /**
     * Gets an observable for changes in credential availability.
     * An event is emitted such as
     * {@link CredentialAvailability#AVAILABLE}
     * when credentials change.
     */
    Observable<CredentialAvailability> credentialAvailabilityChanged();

    /**
     * Performs FIDO device registration.
     * <p/>
     * This is an asynchronous operation.
     *
     * @param outbandChallenge        A challenge used for registration
     * @param outbandOrigin           Origin of registration
     * @param registrationRequests    Registration requests
     * @param secondFactorType        Second factor type used for the registration
     * @return Observable publishing a {@link FidoRegistrationResponse} if the registration was
     *      successful
     */
    Observable<FidoRegistrationResponse> register(byte[] outbandChallenge,
                                                  String outbandOrigin,
                                                  List<FidoRegistrationRequest> registrationRequests,
                                                  SecondFactorAuthenticationType secondFactorType);

    /**
     * Deregisters the FIDO credential.
     * <p/>
     * This is an asynchronous operation.
     *
     * @param credentialId        Credential ID
     * @return Observable that completes when the registration has been removed
     */
    Observable<Void> deregister(int credentialId);

    /**
     * Deregisters the FIDO credential.
     * <p/>
     * This is an asynchronous operation.
     *
     * @param keyHandle        Key handle as a byte array
     * @return Observable that completes when the registration has been removed
     */
    Observable<Void> deregister(byte[] keyHandle);

    /**
     * Gets a list of credentials.
     *
     * @param appId   App ID required for authentication
     * @return List that may contain many FIDO credentials
     */
    List<FidoCredential> getCredentials(byte[] appId);

    /**
     * Performs FIDO device authentication for a reader.
     * <p/>
     * This is an asynchronous operation.
     *
     * @param baseIdAuthRequest    Base ID authentication request
     * @param timeout              Timeout
     * @param readerId             Reader
     * @return Observable publishing the result of the authentication as a JSON string
     */
    Observable<String> authenticateForReader(String baseIdAuthRequest,
                                             int timeout,
                                             Reader readerId);

    /**
     * Performs FIDO device authentication.
     * <p/>
     * This is an asynchronous operation.
     *
     * @param authRequests         Authentication requests
     * @param timeout              Timeout
     * @param origin               Origin of authentication
     * @return Observable publishing the authentication result
     */
    Observable<JSONObject> authenticate(JSONArray authRequests,
                                        int timeout,
                                        String origin);

    /**
     * Finds the credential to use.
     *
     * @param facilityCode    Facility code to check for credential
     * @return Credential ID or null if none matches
     */
    byte[] findCredentialToUse(int facilityCode);
}
