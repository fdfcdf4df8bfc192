package com.mellarel.security.mobileaccess;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;

/**
 * Main API for interacting with the MobileAccess SDK.
 */
public interface MobileAccess {

    /**
     * Gets the current state of the MobileAccess SDK.
     * <p/>
     * The set of states represents each of the active components (e.g. Bluetooth LE) that are
     * required in order to access Gallagher endpoints.
     *
     * @return the current states
     */
    Collection<MobileAccessState> getMobileAccessStates();

    /**
     * Adds a listener to monitor the current state of the MobileAccess SDK.
     * <p>
     * Once one or more listeners are added, changes to any of the underlying sub-component states
     * will be reported through this listener.
     *
     * @param listener listener for notifying updates to MobileAccess SDK states
     */
    void addSdkStateListener(SdkStateListener listener);

    /**
     * Removes a listener for MobileAccess SDK state changes.
     *
     * @param listener listener for notifying updates to MobileAccess SDK states
     */
    void removeSdkStateListener(SdkStateListener listener);

    /**
     * Gets the current state of optional MobileAccess SDK features.
     *
     * @return the current states for optional MobileAccess SDK features
     */
    Collection<SdkFeatureState> getSdkFeatureStates();

    /**
     * Adds a listener to monitor the state of optional MobileAccess SDK features.
     * <p>
     * Changes to any of the underlying states are reported to this listener.
     *
     * @param listener listener for notifying updates to MobileAccess SDK feature states
     */
    void addSdkFeatureStateListener(SdkFeatureStateListener listener);

    /**
     * Removes a listener for MobileAccess SDK feature state changes.
     *
     * @param listener listener for notifying updates to MobileAccess SDK feature states
     */
    void removeSdkFeatureStateListener(SdkFeatureStateListener listener);

    /**
     * Notifies within-app Bluetooth state changes.
     *
     * @param isBluetoothEnabledInApp is Bluetooth enabled in this app.
     */
    void setIsBluetoothEnabledInApp(boolean isBluetoothEnabledInApp);

    /**
     * Sets whether NFC is the preferred mode of reading card.
     *
     * @param isNfcPreferred whether NFC is the primary mode of reading card over BluetoothLE
     */
    void setIsNfcPreferred(boolean isNfcPreferred);

    /**
     * Sets the scanning state.
     *
     * @param isScanning whether or not scanning is currently required
     */
    void setScanning(boolean isScanning);

    /**
     * Enables or disables Automatic Access.
     *
     * @param isEnabled indicates if automatic access should be set to enabled
     */
    void setAutomaticAccessEnabled(boolean isEnabled);

    /**
     * Gets whether automatic access is enabled.
     *
     * @return if automatic access is enabled
     */
    boolean getAutomaticAccessEnabled();

    /**
     * Adds a listener to be told of Automatic Access events while it is enabled.
     *
     * @param listener listener to be included in notifications
     * @see #setAutomaticAccessEnabled(boolean)
     */
    void addAutomaticAccessListener(AutomaticAccessListener listener);

    /**
     * Removes a listener from Automatic Access events.
     *
     * @param listener listener to be removed from the notifications
     * @see #setAutomaticAccessEnabled(boolean)
     */
    void removeAutomaticAccessListener(AutomaticAccessListener listener);

    /**
     * Gets the bluetooth scan mode that is used in the background when scanning is active.
     *
     * @return bluetooth scan mode
     */
    BluetoothScanMode getBluetoothBackgroundScanMode();

    /**
     * Sets the bluetooth scan mode that is used in the background when scanning is active.
     *
     * @param bluetoothScanMode bluetooth scan mode
     */
    void setBluetoothBackgroundScanMode(BluetoothScanMode bluetoothScanMode);

    /**
     * Sets the bluetooth connection sensitivity for the central (this device) and the door.
     * 
     * Implications of this value are specific to each connection.
     *
     * @param sensitivity sensitivity to use for Bluetooth LE
     */
    void setBluetoothConnectionSensitivity(BluetoothConnectionSensitivity sensitivity);

    /**
     * Gets the Mobile Credentials that exist in the MobileAccess SDK sub-system.
     *
     * Note: The credentials returned refer to what exists in the MobileAccess sub-system and are
     * no guarantee that the credentials can be used.
     *
     * @return  sequence of Mobile Credentials or empty if none
     */
    Collection<MobileCredential> getMobileCredentials();

    /**
     * Gets the Mobile Credentials that exist in the MobileAccess SDK sub-system.
     *
     * Note: The credentials returned refer to what exists in the MobileAccess sub-system and are
     * no guarantee that the credentials can be used.
     *
     * @param credentialFilter   filter to be applied to credentials before being emitted.
     * @return  sequence of Mobile Credentials or empty if none
     */
    Collection<MobileCredential> getMobileCredentials(
            MobileCredentialFilter credentialFilter);

    /**
     * Gets the credential with the specified id.
     *
     * The credential returned refers to what exists in the MobileAccess sub-system and is
     * no guarantee that the credential can be used.
     *
     * @param credentialId  credential id to retrieve
     * @return  credential or "null" if the credential doesn't exist at the moment in the MobileAccess sub-system
     */
    MobileCredential getMobileCredential(String credentialId);

    /**
     * Registers a Mobile Credential to be used against the MobileAccess SDK
     *
     * Problems are reported to the listener as {@link RegistrationError}.
     *
     * @param uri    uri given to the registration
     * @param listener listener to notify regarding registration progress and issues
     */
    void registerCredential(URI uri, RegistrationListener listener);

    /**
     * Updates the encrypted items details for all Mobile Credentials.
     */
    void syncCredentialItemUpdates();

    /**
     * Updates the encrypted items details for all Mobile Credentials.
     *
     * @param callback    callback to notify when the update is complete
     */
    void syncCredentialItemUpdates(Runnable1<Throwable> callback);

    /**
     * Authenticates a Mobile Credential.
     *
     * @param credential        credential to authenticate
     * @param tokenType         type of token
     * @param isEnrolled        enrolment flag
     * @param flags             flags for calling the API
     * @param onResultListener  callback to notify the result of the request
     */
    void authenticateCredential(MobileCredential credential, MobileCredentialAuthType tokenType, Boolean isEnrolled, int flags, JwtResultListener onResultListener);

    /**
     * Deletes a MobileCredential.
     *
     * @param mobileCredential             the MobileCredential to delete.
     * @param deleteOption                 delete option
     * @param onDeleteListener             listener to notify regarding request progress and issues
     */
    void deleteMobileCredential(final MobileCredential mobileCredential, DeleteOption deleteOption, final CredentialDeleteListener onDeleteListener);

    /**
     * Starts opening a salto door, and notifies the {@link SaltoAccessListener} on progress and
     * errors if something went wrong.
     *
     * @param saltoKeyIdentifier the salto key identifier details
     * @param saltoAccessListener the salto access listener to get the progress and notified to
     *                            abort the process
     */
    void startOpeningSaltoDoor(SaltoKeyIdentifier saltoKeyIdentifier,
                               SaltoAccessListener saltoAccessListener);

    /**
     * Starts opening a salto door, and notifies the {@link SaltoAccessListener} on progress and
     * errors if something went wrong.
     *
     * @param saltoKeyIdentifier the salto key identifier details
     * @param saltoAccessListener the salto access listener to get the progress and notified to
     *                            abort the process
     * @param saltoRequestOptions the salto custom connection parameters
     */
    void startOpeningSaltoDoor(SaltoKeyIdentifier saltoKeyIdentifier,
                               SaltoAccessListener saltoAccessListener,
                               SaltoOpeningParams saltoRequestOptions);

    /**
     * Creates a new Bluetooth Advertisement scanner.
     *
     * @return new scanner
     */
    BluetoothAdvertisementScanner newBluetoothAdvertisementScanner();

    /**
     * Adds Aperio update listener.
     *
     * @param l Aperio listener to add
     */
    void addAperioUpdateListener(AperioUpdateListener l);

    /**
     * Removes Aperio update listener.
     *
     * @param l Aperio listener to remove
     */
    void removeAperioUpdateListener(AperioUpdateListener l);

    /**
     * Adds Salto update listener.
     *
     * @param l Salto listener to add
     */
    void addSaltoUpdateListener(SaltoUpdateListener l);

    /**
     * Removes Salto update listener.
     *
     * @param l Salto listener to remove
     */
    void removeSaltoUpdateListener(SaltoUpdateListener l);

    /**
     * Adds TOTP update listener.
     *
     * @param l TOTP listener to add
     */
    void addTotpUpdateListener(TotpUpdateListener l);

    /**
     * Removes TOTP update listener.
     *
     * @param l TOTP listener to remove
     */
    void removeTotpUpdateListener(TotpUpdateListener l);

    /**
     * Adds reader update listener that will notify of reader updates.
     *
     * @param l Reader listener to add
     */
    void addReaderUpdateListener(ReaderUpdateListener l);

    /**
     * Removes Reader update listener.
     *
     * @param l Reader listener to remove
     */
    void removeReaderUpdateListener(ReaderUpdateListener l);

    /**
     * Request access at a Reader.
     * A state update is reported to the reader access listener during the reading process.
     *
     * @param reader where the request is being made
     * @param l listener to be notified of request progress
     */
    void requestAccess(Reader reader, AccessListener l);

    /**
     * Informs the Reader that a user action occurred that may result in a change of state.
     * <p>
     *     The listener notifies whether the request was successful or not.
     * </p>
     *
     * @param reader          the intended target {@link Reader} of the request.
     * @param readerAction   the user's action.
     * @param readerActionListener listener to be notified of the request results
     */
    void requestReaderAction(Reader reader, ReaderAction readerAction, ReaderActionListener readerActionListener);

    /**
     * Enumerate actions at a Reader.
     *
     * @param reader where the request is being made
     * @param l listener to be notified of request progress
     */
    void enumerateReaderActions(Reader reader, ReaderActionEnumerationListener l);

    /**
     * Adds Notifications update listener.
     *
     * @param l Notification listener to add
     */
    void addNotificationsListener(NotificationsListener l);

    /**
     * Removes Notifications update listener.
     *
     * @param l Notification listener to remove
     */
    void removeNotificationsListener(NotificationsListener l);

    /**
     * Marks notifications as read.
     *
     * @param notification the notification to be marked as read.
     */
    void markNotificationAsRead(Notification notification);

    /**
     * Deletes notifications from the SDK notifications queue.
     *
     * @param notification the notification to be deleted
     */
    void deleteNotification(Notification notification);

    /**
     * Gets the E2E site and device public keys for display.
     *
     * @param mobileCredential mobile credential to get E2E key from
     * @return E2E info for displaying to users
     * @throws EncryptionError error raised for any issues
     */
    E2ePublicKeys getE2eSiteAndDeviceKeysForDisplay(MobileCredential mobileCredential) throws EncryptionError;

    /**
     * Stores a notification token which will be used for forwarding notifications to this device
     * and mobile credentials registered with it.
     *
     * @param notificationToken     token to store
     * @param mobileCredentials     mobile credentials that will be forwarding notifications with this token
     * @param callback              optional callback to be called when sending of notification token is complete
     *                              returns result (SendNotificationTokenResult)
     */
    void sendNotificationToken(String notificationToken, List<MobileCredential> mobileCredentials, Runnable1<SendNotificationTokenResult> callback);

    /**
     * Adds a listener for events relating to e2e encryption state.
     *
     * @param listener listener to be called when keys are needed
     */
    void addE2eListener(E2eEncryptionListener listener);

    /**
     * Removes a listener for events relating to e2e encryption state.
     * @param listener listener to be removed from notifications
     */
    void removeE2eListener(E2eEncryptionListener listener);

    /**
     * Adds a listener for events relating to digital IDs.
     *
     * @param listener listener to be notified of digital ID events
     */
    void addDigitalIdListener(DigitalIdListener listener);

    /**
     * Removes a listener for events relating to digital IDs.
     *
     * @param listener listener to be removed from notifications
     */
    void removeDigitalIdListener(DigitalIdListener listener);

    /**
     * Resolves an invitation code against the given base uri.
     *
     * @param baseUri the input base uri string
     * @param invitationCode the invitation code
     * @return the resolved invitation
     * @throws URISyntaxException                in case the resulting URI would be invalid
     */
    URI resolveInvitationUri(String baseUri, String invitationCode) throws URISyntaxException;
}
