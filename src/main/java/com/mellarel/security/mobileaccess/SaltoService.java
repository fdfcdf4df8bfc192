/*
 * Keeps an in-memory list of Salto keys in step with the database, and reports every change and
 * error through two PublishSubjects. The constructor registers with the updates service and loads
 * stored keys. Cloud updates arrive through save followed by onAfterSave. Save decrypts end-to-end
 * encrypted ASN.1 updates, encrypts values again for storage and writes each key, then onAfterSave
 * emits one change event. Door opening passes the stored key value to the Justin BLE SDK; a
 * cancelled key is then deleted and any audit trail is queued as an E2E update. Call save before
 * onAfterSave, because the second one reads the removals list that the first one fills.
 */
package com.mellarel.security.mobileaccess;

import android.content.Context;

import com.mellarel.rx.Observable;
import com.mellarel.rx.schedulers.Schedulers;
import com.mellarel.rx.subjects.PublishSubject;
import com.mellarel.security.libasn.AsnObject;
import com.mellarel.security.libasn.AsnTag;
import com.oblevex.justinmobile.sdk.ble.IJustinBleDigitalKeyRetriever;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks;
import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.common.DigitalKeyRetrieveParams;
import com.oblevex.justinmobile.sdk.common.UnlockingMode;
import com.oblevex.justinmobile.sdk.common.UnlockingParams;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.DigitalKey;
import com.oblevex.justinmobile.sdk.model.JustinResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles updating of {@link SaltoKey}.
 */
class SaltoService implements ChildUpdateServiceDelegate {
  private static final Logger LOG = LoggerFactory.getLogger(SaltoService.class);

  private final DatabaseOpener mDatabaseOpener;

  private final E2eEncryptionService mE2eEncryptionService;

  private final E2eUpdatesService mE2eUpdatesService;

  private final Context mContext;

  /**
   * Cleared at the start of every save and filled by its DELETE updates. The next onAfterSave
   * reads it as the event's removed keys, so it holds only the removals from the latest save.
   */
  private final List<SaltoKey> mRemovedSaltoKeys = new ArrayList<>();

  /**
   * Matched everywhere by credential ID plus Salto server ID. loadSaltoKeys replaces the whole
   * list.
   */
  private List<SaltoKey> mSaltoKeys = new ArrayList<>();

  private final PublishSubject<SaltoKeyUpdateEvent> mChangeSubject =
      PublishSubject.create();

  private final PublishSubject<SaltoError> mErrorSubject =
      PublishSubject.create();

  /**
   * The only update format deserializeUpdate accepts; any other format is rejected before
   * decryption.
   */
  private static final String ASN_ENCRYPTED_FORMAT = "saltoAsn1-v1/ecies-v1";

  SaltoService(UpdatesService updatesService,
               DatabaseOpener databaseOpener,
               E2eEncryptionService e2eEncryptionService,
               E2eUpdatesService e2eUpdatesService,
               Context context) {
    mDatabaseOpener = databaseOpener;
    mE2eEncryptionService = e2eEncryptionService;
    mE2eUpdatesService = e2eUpdatesService;
    mContext = context;

    updatesService.addChildService(this);
    // Fills mSaltoKeys from the database, so getSaltoKeyUpdates can emit the stored keys right
    // after construction.
    loadSaltoKeys();
  }

  /**
   * @return An {@link Observable} that emits an item whenever the set of Salto Keys changes.
   *     Includes an initial event when keys are already loaded.
   */
  Observable<SaltoKeyUpdateEvent> getSaltoKeyUpdates() {
    // The initial event lists every current key as added and none as removed, and mChangeSubject
    // then forwards later changes. When no keys are loaded, subscribers only see future changes.
    if (!mSaltoKeys.isEmpty()) {
      return Observable.merge(
        Observable.just(
          new SaltoKeyUpdateEvent(mSaltoKeys, Collections.<SaltoKey> emptyList())),
        mChangeSubject);
    } else {
      return mChangeSubject;
    }
  }

  /**
   * @return An {@link Observable} that emits any update errors to Salto Keys.
   */
  Observable<SaltoError> getSaltoUpdateErrors() {
    return mErrorSubject;
  }

  @Override
  public ChildServiceType getServiceType() {
    return ChildServiceType.SALTO;
  }

  @Override
  public Object save(Database database, MobileCredential credential,
                     MobileCredentialUpdate update) {
    mRemovedSaltoKeys.clear();

    // Returning an empty list makes onAfterSave return early, so no change event is emitted.
    if (update.saltoKeys.isEmpty()) {
      return Collections.emptyList();
    }

    for (SaltoKeyUpdate saltoKeyUpdate : update.saltoKeys) {
      // Stays -1 when no in-memory key has this credential and server pair. An ADD_OR_UPDATE then
      // appends, and a DELETE removes nothing from memory.
      int existingIndex = -1;

      for (int ii = 0; ii < mSaltoKeys.size(); ii++) {
        SaltoKey saltoKey = mSaltoKeys.get(ii);
        if (saltoKey.getCredentialId().equals(credential.getId()) &&
            saltoKey.getSaltoServerId().equals(saltoKeyUpdate.saltoServerId)) {
          existingIndex = ii;
          break;
        }
      }

      SaltoKey saltoKey;

      // This runs before the update type is checked, so an encrypted DELETE that fails to decrypt
      // is also skipped. onError publishes the SaltoError, and continue leaves both the database
      // and memory unchanged for this update.
      if (saltoKeyUpdate.isE2eEncrypted()) {
        try {
          saltoKey = deserializeUpdate(saltoKeyUpdate, credential.getId());
        } catch (SaltoError e) {
          LOG.error("Failed to decrypt Salto Key", e);
          onError(credential, e);
          continue;
        }
      } else {
        saltoKey = new SaltoKey(
          credential.getId(),
          saltoKeyUpdate.saltoServerId,
          saltoKeyUpdate.name,
          saltoKeyUpdate.value,
          saltoKeyUpdate.issueTime,
          saltoKeyUpdate.expiryTime,
          saltoKeyUpdate.sourceSiteFacilityId
        );
      }

      // The value is encrypted for internal storage and Base64 encoded; a null value is stored as
      // null. If encryption fails, the plain value is stored instead. loadSaltoKeys keeps a stored
      // value as it is when decryption reports a DeserializationError.
      String e2eEncryptedValue = null;

      try {
        if (saltoKey.getValue() != null) {
          byte[] valueBytes = saltoKey.getValue().getBytes(StandardCharsets.UTF_8);

          e2eEncryptedValue = Util.encodeBase64(
              mE2eEncryptionService.encryptForInternal(valueBytes));
        }
      } catch (Exception | EncryptionError e) {
        LOG.error("Failed to encrypt salto key for internal storage. Storing key unencrypted",
            e);
        e2eEncryptedValue = saltoKey.getValue();
      }

      // The credential ID is Base64-decoded to bytes for the database. The server and facility IDs
      // come from the update; name, times and the encrypted value come from the built key, which
      // for encrypted updates comes from the decrypted ASN.1.
      Database.SaltoKey dbSaltoKey = new Database.SaltoKey(
          Util.decodeBase64(credential.getId()),
          saltoKeyUpdate.saltoServerId,
          saltoKey.getName(),
          e2eEncryptedValue,
          saltoKey.getIssueTime(),
          saltoKey.getExpiryTime(),
          saltoKeyUpdate.sourceSiteFacilityId);

      // Memory changes only after the database write succeeds. A failed write is reported through
      // onError and leaves the list as it was.
      if (saltoKeyUpdate.updateType == CloudItemUpdateType.ADD_OR_UPDATE) {
        try {
          database.addSaltoKey(dbSaltoKey);

          LOG.info("Salto Key update received for credential {} on salto server {}",
              credential.getId(), saltoKey.getSaltoServerId());

          // Replacing in place keeps one entry per credential and server pair.
          if (existingIndex != -1) {
            mSaltoKeys.set(existingIndex, saltoKey);
          } else {
            mSaltoKeys.add(saltoKey);
          }
        } catch (Exception e) {
          LOG.error("Error trying to add Salto key to database", e);
          onError(credential, new SaltoError.AddKeyFailed(e));
        }
      } else if (saltoKeyUpdate.updateType == CloudItemUpdateType.DELETE) {
        try {
          // The database delete runs even when the key is not in memory. Only keys that were in
          // memory are recorded as removed.
          database.deleteSaltoKey(dbSaltoKey.credentialId, dbSaltoKey.saltoServerId);

          if (existingIndex != -1) {
            LOG.info("Salto Key deleted from credential {} on salto server {}",
                credential.getId(), saltoKey.getSaltoServerId());
            // remove(int) returns the in-memory key, and that key is the one reported as removed
            // in onAfterSave.
            mRemovedSaltoKeys.add(mSaltoKeys.remove(existingIndex));
          }
        } catch (Exception e) {
          LOG.error("Error trying to delete Salto key from database", e);
          onError(credential, new SaltoError.DeleteKeyFailed(e));
        }
      }
    }

    // Returns every update, including failed ones, as the saved data for onAfterSave.
    return update.saltoKeys;
  }

  @Override
  public void onAfterSave(MobileCredential credential,
                          Object savedData) {
    // savedData is the list that save returned, so this cast matches what save produced.
    List<SaltoKeyUpdate> saltoKeyUpdates = (List<SaltoKeyUpdate>) savedData;

    if (saltoKeyUpdates.isEmpty()) {
      return;
    }
    List<SaltoKey> updatedKeys = new ArrayList<>();
    // Only ADD_OR_UPDATE entries are looked up here; deletions reach the event through
    // mRemovedSaltoKeys. The first in-memory key with the same server and credential is reported,
    // and an update with no match is left out.
    for (SaltoKeyUpdate keyUpdate : saltoKeyUpdates) {
      if (keyUpdate.updateType == CloudItemUpdateType.ADD_OR_UPDATE) {
        for (SaltoKey saltoKey : mSaltoKeys) {
          if (saltoKey.getSaltoServerId().equals(keyUpdate.saltoServerId) &&
              saltoKey.getCredentialId().equals(credential.getId())) {
            updatedKeys.add(saltoKey);
            break;
          }
        }
      }
    }

    // Emitted once per non-empty save, even if every update was a delete and updatedKeys is empty.
    mChangeSubject.onNext(new SaltoKeyUpdateEvent(updatedKeys, mRemovedSaltoKeys));
  }

  @Override
  public void onError(MobileCredential credential, Throwable error) {
    // When the credential no longer exists on the server, all its keys are removed. The SaltoError
    // is ignored here because deleteKeysForCredential has already published it before throwing.
    if (error instanceof CloudNetworkConnectionError.MobileCredentialNotFound) {
      try {
        deleteKeysForCredential(credential);

        LOG.info("Salto Key deleted from credential {}", credential);
      } catch (SaltoError ignored) {
      }
    } else {
      SaltoError saltoError;

      // Errors that are not Salto errors are wrapped in Unexpected, so subscribers only ever
      // receive SaltoError.
      if (error instanceof SaltoError) {
        saltoError = (SaltoError)error;
      } else {
        saltoError = new SaltoError.Unexpected(error);
      }

      mErrorSubject.onNext(saltoError);
    }
  }

  @Override
  public void onSharedCredentialsRevoked(
      Collection<RevokedSharedCredential> revokedSharedCredentials) {
    // A key matches when both its credential ID and its source facility ID match a revoked entry.
    // If several revoked entries match one key, it is added once for each of them. Only the
    // in-memory list changes here; this method makes no database call.
    List<SaltoKey> matchingKeys = new ArrayList<>();
    for (SaltoKey key : mSaltoKeys) {
      for (RevokedSharedCredential credential : revokedSharedCredentials) {
        if (key.getCredentialId().equals(credential.getCredentialId())
            && key.getSourceSiteFacilityId() == credential.getRevokedFacilityId()) {
          matchingKeys.add(key);
        }
      }
    }

    if (matchingKeys.isEmpty()) {
      LOG.trace("No Salto Keys to be removed for revoked shared credentials.");
      return;
    }

    mSaltoKeys.removeAll(matchingKeys);

    mChangeSubject.onNext(
        new SaltoKeyUpdateEvent(
            Collections.emptyList(),
            matchingKeys));
  }

  /**
   * Matching keys are collected before the database call, but they leave memory only after the
   * delete succeeds. On failure the list is unchanged, and the error is published and then thrown.
   */
  void deleteKeysForCredential(MobileCredential credential) throws SaltoError {
    List<SaltoKey> matchingSaltoKeys = new ArrayList<>();

    // It's possible that there are more than one salto keys connected to this credential,
    // potentially one for each salto server. Find them in the stored list so we can
    // delete them in memory, too.
    for (SaltoKey saltoKey : mSaltoKeys) {
      if (saltoKey.getCredentialId().equals(credential.getId())) {
        matchingSaltoKeys.add(saltoKey);
      }
    }

    try (Database database = mDatabaseOpener.openDatabase()) {
      database.deleteSaltoKeysForCredential(Util.decodeBase64(credential.getId()));
    } catch (Exception e) {
      LOG.error("Failed to delete Salto keys linked to deleted mobile credential {}",
          credential.getId());
      SaltoError.DeleteKeyFailed keyError = new SaltoError.DeleteKeyFailed(e);
      mErrorSubject.onNext(keyError);
      throw keyError;
    }

    mSaltoKeys.removeAll(matchingSaltoKeys);
    mChangeSubject.onNext(new SaltoKeyUpdateEvent(Collections.<SaltoKey> emptyList(),
        matchingSaltoKeys));
  }

  /**
   * Matches only by value, not by credential or server ID. Keys with a null value never match, and
   * only the first match is used. With no match the method returns without an event.
   */
  void deleteCancelledSaltoKey(SaltoKey saltoKey) throws SaltoError {
    SaltoKey matchingSaltoKey = null;
    // Find the stored key with the same value so it can be removed in memory, too.
    for (SaltoKey key : mSaltoKeys) {
      if (key.getValue() != null && key.getValue().equals(saltoKey.getValue())) {
        matchingSaltoKey = key;
        break;
      }
    }
    if (matchingSaltoKey == null) {
      return;
    }
    try (Database database = mDatabaseOpener.openDatabase()) {
      // Deletes by the stored key's own IDs, not by the IDs of the key passed in.
      database.deleteSaltoKey(
          Util.decodeBase64(matchingSaltoKey.getCredentialId()),
          matchingSaltoKey.getSaltoServerId()
      );
    } catch (Exception e) {
      LOG.error("Failed to delete cancelled salto keys linked to mobile credential {}",
          matchingSaltoKey.getCredentialId());
      SaltoError.DeleteKeyFailed keyError = new SaltoError.DeleteKeyFailed(e);
      mErrorSubject.onNext(keyError);
      throw keyError;
    }
    mSaltoKeys.remove(matchingSaltoKey);
    mChangeSubject.onNext(new SaltoKeyUpdateEvent(Collections.<SaltoKey> emptyList(),
        Collections.singletonList(matchingSaltoKey)));
  }

  /**
   * Attempts to open a lock with Bluetooth using Salto Justin SDK services. Will provide a
   * {@link SaltoAccessResult} in {@link SaltoAccessListener#onSaltoAccessCompleted}.
   *
   * Will fail if a matching {@link SaltoKey} can not be found, or if setting up the Justin BLE
   * SDK fails.
   *
   * @param saltoKeyIdentifier A {@link SaltoKeyIdentifier} providing matching details for the
   *                           {@link SaltoKey} we wish to use.
   * @param listener Callback for notification on the completion or failure of the opening process.
   * @param openingParams A {@link SaltoOpeningParams} that specifies the parameters for opening.
   */
  void startOpeningSaltoDoor(SaltoKeyIdentifier saltoKeyIdentifier,
                             final SaltoAccessListener listener,
                             SaltoOpeningParams openingParams) {
    // Used both for a null SDK instance and for an exception that has no message.
    final String SDK_SETUP_ERROR = "Justin BLE SDK could not be set up. Salto services may not be" +
        " available.";
    SaltoKey retrievedKey = null;
    // Picks the first key with the same server and credential IDs.
    for (SaltoKey saltoKey : mSaltoKeys) {
      if (saltoKey.getSaltoServerId().equals(saltoKeyIdentifier.getSaltoServerId())
          && saltoKey.getCredentialId().equals(saltoKeyIdentifier.getCredentialId())) {
        retrievedKey = saltoKey;
        break;
      }
    }

    // A missing key and a key with a null value both end in the same SaltoSdkError. The listener
    // is called right away, and the SDK is never touched.
    if (retrievedKey == null || retrievedKey.getValue() == null) {
      listener.onSaltoAccessCompleted(null,
          new SaltoError.SaltoSdkError("Key Value of passed Salto Key was null."));
      return;
    }

    JustinBle justinBle;
    try {
      // getInstance can throw or return null. The throw for null below is caught by the same
      // catch, so both cases reach the listener as a SaltoSdkSetupError.
      justinBle = JustinBle.getInstance(mContext);

      if (justinBle == null) {
        throw new SaltoError.SaltoSdkSetupError(SDK_SETUP_ERROR);
      }
    } catch (JustinException | SaltoError.SaltoSdkSetupError e) {
      // Fall back to the generic setup message when the exception has none.
      String errorMessage = e.getMessage();
      if (errorMessage == null) {
        errorMessage = SDK_SETUP_ERROR;
      }

      listener.onSaltoAccessCompleted(
          null,
          new SaltoError.SaltoSdkSetupError(errorMessage)
      );

      return;
    }

    // The SDK asks for the key to use through a retriever, which hands back this key.
    final DigitalKey mobileKey = new DigitalKey(retrievedKey.getValue());

    // retrievedKey is assigned in a loop, so the anonymous callbacks need this final copy.
    final SaltoKey finalSaltoKey = retrievedKey;

    // Uses STANDARD_MODE unless the caller asked for office mode.
    UnlockingMode unlockingMode = UnlockingMode.STANDARD_MODE;

    if (openingParams.getOpeningMode() == SaltoOpeningMode.OFFICE_MODE) {
      unlockingMode = UnlockingMode.OFFICE_MODE;
    }

    // The SDK callbacks pass device discovery to onPeripheralFound and failure to the listener as
    // a SaltoSdkError. Success goes through handleDoorOpening, which handles the key cleanup and
    // the audit trail.
    justinBle.startUnlocking(
        new IJustinBleDigitalKeyRetriever() {
          @Override
          public DigitalKey retrieve(DigitalKeyRetrieveParams params) {
            return mobileKey;
          }
        },
        new IJustinBleResultAndDiscoverCallbacks() {
          @Override
          public void onDeviceFound() {
            listener.onPeripheralFound();
          }

          @Override
          public void onSuccess(JustinResult result) {
            handleDoorOpening(
                finalSaltoKey,
                listener,
                result.getOpResult(),
                result.getAuditTrailEvents()
            );
          }

          @Override
          public void onFailure(JustinException e) {
            listener.onSaltoAccessCompleted(
                null,
                new SaltoError.SaltoSdkError(e));
          }
        },
        new UnlockingParams.Builder().unlockingMode(unlockingMode).build());
  }

  void handleDoorOpening(
      SaltoKey saltoKey,
      SaltoAccessListener listener,
      int opResult,
      String auditEventTrail) {
    // A failed deletion is only logged; the listener still receives the result below.
    if (opResult == 11) { // the key was cancelled, so remove it
      try {
        deleteCancelledSaltoKey(saltoKey);
      } catch (SaltoError e) {
        LOG.error("Failed to delete cancelled Salto Key", e);
      }
    }

    // A null or empty trail sends nothing. Otherwise the trail is queued for the key's credential
    // and sent on the io scheduler without waiting for it.
    if (auditEventTrail != null && !auditEventTrail.isEmpty()) {
      mE2eUpdatesService.queueUpdate(
          saltoKey.getCredentialId(),

          new E2eUpdate(E2eUpdateType.SaltoAuditTrail, auditEventTrail)
      );

      mE2eUpdatesService.sendUpdates(
          saltoKey.getCredentialId())
          .subscribeOn(Schedulers.io())
          .subscribe();
    }

    // Reached for every opResult, including the cancelled-key case, always with a null error.
    listener.onSaltoAccessCompleted(new SaltoAccessResult(opResult, auditEventTrail), null);
  }

  /**
   * Builds a fresh list and assigns it even after a failure. If the database cannot be opened or
   * read, mSaltoKeys ends up holding only the rows read before the failure, which is none if
   * opening failed.
   */
  void loadSaltoKeys() {
    List<SaltoKey> saltoKeys = new ArrayList<>();

    try (Database database = mDatabaseOpener.openDatabase()) {
      for (Database.SaltoKey key : database.getSaltoKeys()) {
        String decryptedValue = key.value;

        try {
          if (key.value != null) {
            // Stored values are Base64 text. When decoding or decryption fails with something
            // other than a DeserializationError, GetKeysFailed is published and the row is
            // skipped.
            byte[] e2eEncryptedValue = Util.decodeBase64(decryptedValue);

            byte[] valueBytes = mE2eEncryptionService.decrypt(e2eEncryptedValue);

            decryptedValue = new String(valueBytes, StandardCharsets.UTF_8);
          }
        } catch (EncryptionError.DeserializationError e) {
          // Values that are not in the encrypted format are used as stored.
        } catch (Exception | EncryptionError e) {
          LOG.error("Exception thrown while attempting to decrypt stored Salto Key", e);
          mErrorSubject.onNext(new SaltoError.GetKeysFailed(e));
          continue;
        }

        SaltoKey saltoKey = new SaltoKey(
            Util.encodeBase64(key.credentialId),
            key.saltoServerId,
            key.name,
            decryptedValue,
            key.issueTime,
            key.expiryTime,
            key.sourceSiteFacilityId
        );
        saltoKeys.add(saltoKey);
      }
    } catch (Exception e) {
      LOG.error("Loading Salto keys from the database failed", e);
      SaltoError.GetKeysFailed keysFailed = new SaltoError.GetKeysFailed(e);
      mErrorSubject.onNext(keysFailed);
    }

    mSaltoKeys = saltoKeys;
  }

  private SaltoKey deserializeUpdate(SaltoKeyUpdate update,
                                     String credentialId) throws SaltoError {
    SaltoKey key;
    // Base64 decoding runs before the format check, so the value is decoded even when the format
    // is then rejected.
    byte[] rawAsn = Util.decodeBase64(update.value);
    if (!ASN_ENCRYPTED_FORMAT.equals(update.format)) {
      // We only support encrypted ASN-formatted data currently
      throw new SaltoError.DeserializationError("Unsupported Salto Update format");
    }

    byte[] decryptedData;
    try {
      decryptedData = mE2eEncryptionService.decrypt(rawAsn);
    } catch (Exception | EncryptionError e) {
      throw new SaltoError.DecryptionError(e);
    }

    // The decrypted bytes must be DER. A null result means decoding failed.
    AsnObject asnObject = AsnObject.derDecode(decryptedData);
    if (asnObject == null) {
      throw new SaltoError.DeserializationError("Failed to decode Salto ASN Object");
    }

    // Outer object should be a sequence of an object identifier and inner sequences
    // of key data
    if (!asnObject.getTag().equals(AsnTag.Simple.SEQUENCE)) {
      throw new SaltoError.DeserializationError("Salto ASN was not a Sequence");
    }

    String idMatch = null;
    String name = null;
    String value = null;
    // Null children count as empty, which leaves every field unset and ends in the final
    // DeserializationError.
    List<AsnObject> localChildren = asnObject.getChildren() != null ?
        asnObject.getChildren() : Collections.<AsnObject>emptyList();

    for (AsnObject child : localChildren) {
      if (child.getTag().equals(AsnTag.Simple.OBJECT_IDENTIFIER)) {
        // A missing value is decoded as an empty identifier rather than skipped.
        byte[] data = child.getValue() != null ? child.getValue() : new byte[0];
        idMatch = AsnObject.decodeObjectIdentifier(data);
      } else if (child.getTag().equals(AsnTag.Simple.SEQUENCE)) {
        // Inner sequence holds a key type identifier and its data
        String keyType = null;
        byte[] dataValue = null;

        List<AsnObject> localInnerChildren = child.getChildren() != null ?
            child.getChildren() : Collections.<AsnObject>emptyList();

        // Within an inner sequence, the identifier child sets keyType and any other child sets
        // dataValue. If several children of one kind appear, the last one wins.
        for (AsnObject innerChild : localInnerChildren) {
          if (innerChild.getTag().equals(AsnTag.Simple.OBJECT_IDENTIFIER)) {
            byte[] data = innerChild.getValue() != null ? innerChild.getValue() : new byte[0];
            keyType = AsnObject.decodeObjectIdentifier(data);
          } else {
            dataValue = innerChild.getValue();
          }
        }

        // One inner sequence without an identifier rejects the whole update, even if the other
        // sequences are valid.
        if (keyType == null) {
          throw new SaltoError.DeserializationError(
              "ASN Object is corrupt during deserialization"
          );
        }

        // One identifier fills value and the other fills name. Sequences with other identifiers
        // are skipped, so a later sequence of the same type overwrites an earlier one.
        switch (keyType) {
          case "1.2.999.6.8.2":
            value = Util.optStringUtf8(dataValue);
            break;
          case "1.2.999.6.8.3":
            name = Util.optStringUtf8(dataValue);
            break;
          default:
            // Other key types are just safely ignored
            break;
        }
      }
    }

    // The outer identifier only has to be present; its value is never compared. The name and value
    // must both have been found, or the update is rejected.
    if (idMatch != null && name != null && value != null) {
      key = new SaltoKey(
          credentialId,
          update.saltoServerId,
          name,
          value,
          update.issueTime,
          update.expiryTime,
          update.sourceSiteFacilityId
      );
    } else {
      throw new SaltoError.DeserializationError("Failed to deserialize Salto ASN Object correctly");
    }

    return key;
  }
}
