/*
 * Holds the decrypted TOTP secret for each mobile credential in memory, keeps it in step with the
 * database, and publishes generated six-digit codes. As a child of the updates service, save
 * applies a credential's secret updates: it decrypts and ASN.1-decodes each one, re-encrypts it
 * for internal storage, writes it to the database and only then updates the list. onAfterSave then
 * publishes fresh codes for every held secret together with the ids that save removed. Failures
 * are reported on the error stream rather than thrown, except by deleteSecretsForCredential.
 * beginTotpCodeGeneration regenerates all codes on each timer tick until stopTotpCodeGeneration.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Scheduler;
import com.mellarel.rx.subjects.PublishSubject;
import com.mellarel.rx.subscriptions.SerialSubscription;
import com.mellarel.rx.subscriptions.Subscriptions;
import com.mellarel.security.libasn.AsnObject;
import com.mellarel.security.libasn.AsnTag;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TotpService implements ChildUpdateServiceDelegate {

    private static final Logger LOG = LoggerFactory.getLogger(TotpService.class);

    private static final String HMAC_ALGORITHM = "HmacSHA256";
    /**
     * update.format must equal this string exactly, or deserializeUpdate rejects the update before
     * trying to decrypt it.
     */
    private static final String ASN_ENCRYPTED_FORMAT = "totpSecretAsn1-v1/ecies-v1";

    /**
     * Not final because loadTotpSecrets swaps in a newly built list; save, deletion and the timer
     * callback all read or change this same list.
     */
    private List<TotpSecret> mTotpSecrets = new ArrayList<>();
    private final PublishSubject<TotpCodeUpdateEvent> mChangeSubject = PublishSubject.create();
    private final PublishSubject<TotpError> mErrorSubject = PublishSubject.create();

    private final DatabaseOpener mDatabaseOpener;
    private final E2eEncryptionService mE2eEncryptionService;

    private final TotpTimerSource mTotpTimerSource;
    /**
     * Holds the single generation-timer subscription; begin and stop both replace whatever it
     * currently holds.
     */
    private final SerialSubscription mGenerationTimerSubscription = new SerialSubscription();

    TotpService(UpdatesService updateService,
                E2eEncryptionService e2eEncryptionService,
                DatabaseOpener databaseOpener,
                Scheduler scheduler) {
        mDatabaseOpener = databaseOpener;
        mE2eEncryptionService = e2eEncryptionService;

        // Uses the same window length, in milliseconds, that generateTotpCode divides the time by
        // to form its counter.
        mTotpTimerSource = TotpTimerSource.create(
                MobileAccessProvider.TOTP_ALLOWABLE_TIME_WINDOW_SECONDS.longValue() * 1000L,
                scheduler);

        updateService.addChildService(this);
        // Loading runs in the constructor, so any load failures are pushed to the error stream
        // during construction.
        loadTotpSecrets();
    }

    /**
     * Subscribe to be notified when the service has updated the TOTP data
     */
    Observable<TotpCodeUpdateEvent> getTotpCodeUpdates() {
        return mChangeSubject;
    }

    Observable<TotpError> getTotpUpdateErrors() {
        return mErrorSubject;
    }

    @Override
    public ChildServiceType getServiceType() {
        return ChildServiceType.TOTP;
    }

    @Override
    public Object save(Database db, MobileCredential credential, MobileCredentialUpdate mobileCredentialUpdate) {
        // An empty update list still returns a list, because onAfterSave casts the result to
        // List<String>.
        if (mobileCredentialUpdate.totpSecrets.isEmpty()) {
            return Collections.emptyList();
        }

        List<String> removedTotpSecrets = new ArrayList<>();
        for (TotpSecretUpdate update : mobileCredentialUpdate.totpSecrets) {

            // The index is searched again for each update, so a removal or addition made by an
            // earlier update in this loop is taken into account.
            int totpSecretIndex = -1;

            for (int i = 0; i < mTotpSecrets.size(); i++) {
                if (mTotpSecrets.get(i).getCredentialId().equals(credential.getId())) {
                    totpSecretIndex = i;
                    break;
                }
            }

            if (update.updateType == CloudItemUpdateType.ADD_OR_UPDATE) {

                TotpSecret totpSecret;
                try {
                    // A failure in any step reports through onError and skips to the next update,
                    // leaving both the list and the database entry for this update unchanged.
                    totpSecret = deserializeUpdate(update, credential.getId(), credential.getFacilityName());
                } catch (TotpError e) {
                    LOG.error("Failed to decrypt TOTP Secret", e);
                    onError(credential, e);
                    continue;
                }

                byte[] totpSecretValueEncryptedForInternal;
                try {
                    // Only the re-encrypted bytes go to the database; the in-memory TotpSecret
                    // keeps the plain value needed for code generation.
                    totpSecretValueEncryptedForInternal = mE2eEncryptionService.encryptForInternal(totpSecret.getValue());
                } catch (Exception | EncryptionError e) {
                    LOG.error("Failed to encrypt TOTP Secret for internal storage.", e);
                    onError(credential, new TotpError.AddSecretFailed(e));
                    continue;
                }

                try {
                    // Credential ids are Base64 strings, but the database is keyed by the decoded
                    // bytes; loadTotpSecrets encodes them back.
                    db.addTotpSecret(new Database.TotpSecret(Util.decodeBase64(credential.getId()), totpSecretValueEncryptedForInternal));
                    LOG.info("TOTP Secret update received for credential {}", credential.getId());
                } catch (Exception e) {
                    LOG.error("Error trying to add TOTP Secret to database", e);
                    onError(credential, new TotpError.AddSecretFailed(e));
                    continue;
                }

                // The list changes only after the database write succeeds, so memory never holds a
                // secret that was not stored.
                if (totpSecretIndex != -1) {
                    // replace existing
                    mTotpSecrets.set(totpSecretIndex, totpSecret);
                } else {
                    // add
                    mTotpSecrets.add(totpSecret);
                }
            }
            else if (update.updateType == CloudItemUpdateType.DELETE) {

                try {
                    // The database delete is attempted even when no secret is held in memory for
                    // this credential.
                    db.deleteTotpSecret(Util.decodeBase64(credential.getId()));
                    LOG.info("TOTP Secret deleted from credential {}", credential.getId());
                } catch (Exception e) {
                    LOG.error("Error trying to delete TOTP Secret from database", e);
                    onError(credential, new TotpError.DeleteSecretFailed(e));
                    continue;
                }

                // An id is reported as removed only when a secret for it was actually held in
                // memory.
                if (totpSecretIndex != -1) {
                    removedTotpSecrets.add(mTotpSecrets.remove(totpSecretIndex).getCredentialId());
                }
            }
        }

        return removedTotpSecrets;
    }

    @Override
    public void onAfterSave(MobileCredential mobileCredential, Object result) {
        // send updates
        List<String> removedTotpSecrets = (List<String>) result;
        List<TotpCode> codes = new ArrayList<>();
        // One tick is read for the whole batch, so all codes share the same validity period.
        TotpTimerTick currentTimeInfo = mTotpTimerSource.getCurrentTimeInfo();

        // Codes are produced for every held secret, not only for the credential that was just
        // saved.
        for (TotpSecret totpSecret : mTotpSecrets) {
            codes.add(generateCodeFromSecret(totpSecret, currentTimeInfo));
        }
        mChangeSubject.onNext(new TotpCodeUpdateEvent(codes, removedTotpSecrets));
    }

    @Override
    public void onError(MobileCredential mobileCredential, Throwable throwable) {
        // A credential missing on the server removes its local secrets instead of raising an
        // error; if that deletion fails, deleteSecretsForCredential has already published the
        // error.
        if (throwable instanceof CloudNetworkConnectionError.MobileCredentialNotFound) {

            // the credential no longer exists, so drop its secrets
            try {
                deleteSecretsForCredential(mobileCredential);
            } catch (TotpError totpError) {
                LOG.error("Failed to delete TOTP Secret from credential {}.", mobileCredential, totpError);
                return;
            }

            LOG.info("TOTP Secret deleted from credential {}", mobileCredential);
            return;
        }

        // Errors that are not TotpError are wrapped in TotpError.Unexpected, so subscribers only
        // ever receive TotpError.
        TotpError error = throwable instanceof TotpError
                ? (TotpError) throwable
                : new TotpError.Unexpected(throwable);

        mErrorSubject.onNext(error);
    }

    @Override
    public void onSharedCredentialsRevoked(Collection<RevokedSharedCredential> revokedSharedCredentials) {
        // nothing
    }

    void deleteSecretsForCredential(MobileCredential mobileCredential) throws TotpError {

        List<String> removedSecretIds = new ArrayList<>();
        TotpSecret deletedSecret = null;

        // Collects the id of every matching secret, but deletedSecret keeps only the last match,
        // which is the one removed from the list below.
        for (TotpSecret totpSecret : mTotpSecrets) {
            if (totpSecret.getCredentialId().equals(mobileCredential.getId())) {
                removedSecretIds.add(totpSecret.getCredentialId());
                deletedSecret = totpSecret;
            }
        }

        if (deletedSecret == null) {
            // nothing to delete
            return;
        }

        // Try-with-resources closes the database on both paths. On failure the error is both
        // published and thrown, and the list is left untouched.
        try (Database db = mDatabaseOpener.openDatabase()) {
            db.deleteTotpSecret(Util.decodeBase64(mobileCredential.getId()));
        } catch (Exception e) {
            LOG.error("Failed to delete TOTP Secrets linked to deleted mobile credential {}", mobileCredential.getFacilityName());
            TotpError result = new TotpError.DeleteSecretFailed(e);
            mErrorSubject.onNext(result);
            throw result;
        }

        mTotpSecrets.remove(deletedSecret);
        // The event carries no codes, only the removed ids.
        mChangeSubject.onNext(new TotpCodeUpdateEvent(Collections.emptyList(), removedSecretIds));
    }

    public void loadTotpSecrets() {
        // Builds a new list and assigns it at the end, so a database failure part-way leaves only
        // the secrets read before it.
        List<TotpSecret> totpSecrets = new ArrayList<>();

        try (Database db = mDatabaseOpener.openDatabase()) {
            List<Database.TotpSecret> retrievedTotplist = db.getTotpSecrets();

            for (Database.TotpSecret totpEntry : retrievedTotplist) {

                try {
                    byte[] decryptedValue = mE2eEncryptionService.decrypt(totpEntry.value);

                    // Rows whose credential no longer exists are skipped; the facility name comes
                    // from the credential's name column.
                    Database.MobileCredential mobileCredential = db.getMobileCredential(totpEntry.credentialId);
                    if (mobileCredential == null) {
                        LOG.warn("TOTP Secret has no mobile credential");
                        continue;
                    }
                    totpSecrets.add(new TotpSecret(Util.encodeBase64(totpEntry.credentialId), decryptedValue, mobileCredential.name));
                } catch (Exception | EncryptionError e) {
                    LOG.error("Exception thrown while attempting to decrypt stored TOTP Secret", e);
                    mErrorSubject.onNext(new TotpError.GetSecretsFailed(e));
                }
            }
        } catch (Exception e) {
            LOG.error("Loading TOTP Secrets from the database failed", e);
            mErrorSubject.onNext(new TotpError.GetSecretsFailed(e));
        }
        mTotpSecrets = totpSecrets;
    }

    /**
     * Takes the received update and attempts to deserialize it into a TOTP secret
     * to be used in code generation
     */
    private TotpSecret deserializeUpdate(TotpSecretUpdate update, String credentialId, String facilityName) throws TotpError {

        byte[] encoded = update.value;
        if (encoded == null || !ASN_ENCRYPTED_FORMAT.equals(update.format)) {
            // invalid format
            throw new TotpError.DeserializationError("Unsupported TOTP Update format");
        }

        byte[] decoded;
        try {
            decoded = mE2eEncryptionService.decrypt(encoded);
        } catch (Exception | EncryptionError e) {
            // failed to decrypt
            throw new TotpError.DecryptionError(e);
        }

        // The decrypted bytes must DER-decode to a SEQUENCE, and a null decode result is rejected.
        AsnObject totpSecretAsnObject = AsnObject.derDecode(decoded);
        if (totpSecretAsnObject == null) {
            // null asn object.
            throw new TotpError.DeserializationError("Failed to decode TOTP ASN Object");
        }

        if (!totpSecretAsnObject.getTag().equals(AsnTag.Simple.SEQUENCE)) {
            // expecting a sequence.
            throw new TotpError.DeserializationError("TOTP ASN was not a Sequence");
        }

        // Missing children are treated as empty, which then fails the final check because nothing
        // was found.
        List<AsnObject> topLevelChildren = totpSecretAsnObject.getChildren() != null
                ? totpSecretAsnObject.getChildren()
                : Collections.emptyList();

        String totpScheme = null;
        byte[] value = null;

        // The expected shape is a SEQUENCE holding a scheme OID and a nested SEQUENCE of an
        // algorithm OID plus the secret bytes. Order is not enforced, and a later element of the
        // same kind overwrites an earlier one.
        for (AsnObject asnObject : topLevelChildren) {

            if (asnObject.getTag().equals(AsnTag.Simple.OBJECT_IDENTIFIER)) {
                // top level object identifier
                totpScheme = AsnObject.decodeObjectIdentifier(asnObject.getValue() != null
                        ? asnObject.getValue()
                        : new byte[0]);
            } else if (asnObject.getTag().equals(AsnTag.Simple.SEQUENCE)) {
                // top level sequence
                // decode totp algo and totp data

                List<AsnObject> algorithmSequenceChildren = asnObject.getChildren() != null
                        ? asnObject.getChildren()
                        : Collections.emptyList();

                String totpAlgorithm = null;
                byte[] totpSecretOsPlainText = null;

                // Any child that is not an OID is taken as the secret bytes, and the last such
                // child wins.
                for (AsnObject o : algorithmSequenceChildren) {

                    if (o.getTag().equals(AsnTag.Simple.OBJECT_IDENTIFIER)) {
                        // totp algo type
                        // expecting: "1.2.999.6.12.2"

                        totpAlgorithm = AsnObject.decodeObjectIdentifier(o.getValue() != null ? o.getValue() : new byte[0]);
                    } else {
                        // totp octet string
                        totpSecretOsPlainText = o.getValue();
                    }
                }

                // A nested sequence without an algorithm OID is fatal, while one with a different
                // OID is ignored and leaves value as it was.
                if (totpAlgorithm == null) {
                    // no totp algorithm
                    throw new TotpError.DeserializationError("ASN Object is corrupt during deserialization");
                }

                // Only this exact identifier string yields the secret value.
                if ("1.2.999.6.12.2".equals(totpAlgorithm)) {
                    value = totpSecretOsPlainText;
                }
            }
        }
        // check if we successfully deserialized
        if (totpScheme == null || value == null) {

            throw new TotpError.DeserializationError("Failed to deserialize TOTP ASN Object correctly");
        }

        return new TotpSecret(credentialId, value, facilityName);
    }

    /**
     * Generate a 6 digit TOTP code from the provided secret and time. Uses the HmacSHA256 algorithm
     * @param currentTimeMs Current time in milliseconds
     * @param secret the TOTP secret.
     */
    public static String generateTotpCode(long currentTimeMs, byte[] secret) throws NoSuchAlgorithmException, InvalidKeyException {

        // This counts whole windows since the epoch: with a 30-second window, 95,000 ms gives
        // 95,000 / 30,000 = 3, so every instant in the same window yields the same code.
        final long timeCounterSeconds = currentTimeMs / (MobileAccessProvider.TOTP_ALLOWABLE_TIME_WINDOW_SECONDS * 1000L);

        // The counter is written as 8 big-endian bytes, ByteBuffer's default order, and these
        // bytes are the message that is MACed.
        byte[] data = ByteBuffer
                .allocate(8)
                .putLong(timeCounterSeconds)
                .array();

        SecretKeySpec signingKey = new SecretKeySpec(secret, HMAC_ALGORITHM);
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(signingKey);

        byte[] hash =  mac.doFinal(data);

        // Dynamic truncation
        final int offset = hash[hash.length - 1] & 0xf;
        // Masking the first byte with 0x7f clears the sign bit, so binary is never negative.
        final int binary =
                ((hash[offset] & 0x7f) << 24)
                        | ((hash[offset + 1] & 0xff) << 16)
                        | ((hash[offset + 2] & 0xff) << 8)
                        | (hash[offset + 3] & 0xff);

        // The modulo keeps the last six decimal digits, and %06d pads with zeros, so 4321 becomes
        // "004321".
        int result = binary % 1_000_000;
        return String.format("%06d", result);
    }


    public void beginTotpCodeGeneration() {
        // Each tick publishes codes for all current secrets with an empty removed list; calling
        // this again replaces the previous timer subscription.
        mGenerationTimerSubscription.set(mTotpTimerSource.subscribe(timeInfo -> {
            mChangeSubject.onNext(new TotpCodeUpdateEvent(generateTotpCodes(mTotpSecrets, timeInfo), Collections.emptyList()));
        }));
    }

    private List<TotpCode> generateTotpCodes(List<TotpSecret> totpSecrets, TotpTimerTick timeInfo) {
        List<TotpCode> result = new ArrayList<>();

        // Secrets whose code generation fails are left out of the tick's result and logged.
        for (TotpSecret totpSecret : totpSecrets) {
            TotpCode code = generateCodeFromSecret(totpSecret, timeInfo);
            if (code != null){
                result.add(code);
            } else {
                LOG.error("Exception thrown while attempting to generate code from TOTP Secret");
            }
        }
        return result;
    }

    public void stopTotpCodeGeneration() {
        // Replacing the subscription with an empty one ends the periodic ticks until
        // beginTotpCodeGeneration is called again.
        mGenerationTimerSubscription.set(Subscriptions.empty());
    }

    private static TotpCode generateCodeFromSecret(TotpSecret totpSecret, TotpTimerTick timeInfo) {
        try {
            // The tick's reference time feeds the counter, and its period start and end are copied
            // onto the code. Failures return null.
            String code = generateTotpCode(timeInfo.getReferenceTime(), totpSecret.getValue());
            return new TotpCode(totpSecret.getCredentialId(), totpSecret.getFacilityName(), code, timeInfo.getTimePeriodStart(), timeInfo.getTimePeriodEnd());
        } catch (NoSuchAlgorithmException | InvalidKeyException  e) {
            LOG.error("Exception thrown while attempting to decrypt stored TOTP Secret", e);
            return null;
        }
    }
}
