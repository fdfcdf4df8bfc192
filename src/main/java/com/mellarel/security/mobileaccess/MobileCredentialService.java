/*
 * Package-private contract for reading and managing the device's mobile credentials: lookup by
 * filter or ID, facility registration checks, deletion, session URI updates and registration from
 * an invitation response. Asynchronous work returns Observables, and two streams report changes to
 * registered facility IDs and to revoked shared credentials.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;

import java.net.URI;
import java.util.Collection;

import org.json.JSONObject;

interface MobileCredentialService {
    /**
     * Return the current list of mobile credentials provisioned on the device.
     *
     * @return the list of credentials.
     */
    Collection<MobileCredential> getMobileCredentials(MobileCredentialFilter filter);

    MobileCredential getMobileCredential(byte[] credentialId);

    boolean isCredentialRegisteredForFacilityId(int facilityCode);

    int[] getRegisteredFacilityIds();

    Observable<Void> deleteMobileCredential(byte[] credentialId);

    Observable<Void> deleteMobileCredential(MobileCredential credential);

    Observable<Void> setSessionUriById(byte[] id, URI sessionUri);

    Observable<int[]> registeredFacilityIdsChanged();

    Observable<JSONObject> registerCredential(
            InvitationResponse invitationResponse, SecondFactorAuthenticationType authType);

    Observable<Collection<RevokedSharedCredential>> sharedCredentialsRevoked();
}
