package com.mellarel.security.fidoauthenticators;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.mellarel.rx.Observable;
import com.mellarel.rx.schedulers.Schedulers;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives PIN entry through a fragment and hashes each entry with PBKDF2. A back-off lockout is
 * kept in shared preferences, so it outlasts this instance, while the attempt counter does not.
 */
class FidoPinAuthenticationManager {

    /**
     * The maximum amount of retries before the user must wait a certain period of time before being
     * able to authenticate a PIN.
     */
    private static final int MAX_AUTHENTICATION_ATTEMPTS = 3;

    /**
     * The maximum amount of time in seconds the user must wait from entering an incorrect PIN before
     * a PIN can be authenticated again.
     */
    private static final int MAX_BACKOFF_TIME = 3600;

    /**
     * The numeric codes below are stored inside key handles and are mapped back to these names.
     * Code 2 selects SHA-256 and code 1 selects SHA-1, so changing a code breaks existing
     * credentials.
     */
    private static final String HASH_ALGORITHM = "PBKDF2withHmacSHA256";
    private static final String HASH_ALGORITHM_LEGACY = "PBKDF2withHmacSHA1";
    private static final int HASH_ALGORITHM_CODE = 2;
    private static final int HASH_ALGORITHM_CODE_LEGACY = 1;

    private static final int HASH_ITERATIONS = 1000;

    /**
     * Output length in bits, giving a 32-byte hash that is compared byte for byte with the stored
     * PIN hash.
     */
    private static final int HASH_OUTPUT_LENGTH = 256;

    private static final int REQUIRED_PIN_LENGTH = 4;

    /**
     * The static deregister also opens this file, so both the lockout state and the legacy PIN
     * data live here.
     */
    private static final String SHARED_PREFERENCES =
            "com.mellarel.security.mobileaccess.pinauthenticationmanager";

    /**
     * Back-off in seconds. It steps through 0, 30, 300, 1800 and then stays at 3600.
     */
    private static final String BACKOFF_TIME_KEY =
            "com.mellarel.security.fidoauthenticators.BACK_OFF_INTERVAL";
    /**
     * An elapsedRealtime value in milliseconds at which entry is allowed again. A value of 0 means
     * no lockout is recorded.
     */
    private static final String NEXT_ALLOWED_ATTEMPT_TIME_KEY =
            "com.mellarel.security.fidoauthenticators.NEXT_ALLOWED_ATTEMPT_TIME";

    /**
     * For legacy PIN credentials
     */
    private final String mPinHashKey;
    private final String mPinSaltKey;
    private final String mPinAlgorithmKey;
    private final String mPinIterationsKey;

    /**
     * The implementation of the PIN verification fragment.
     */
    private final FidoPinAuthenticationFragment mPinAuthenticationFragment = new FidoPinAuthenticationFragment();

    /**
     * The amount of times authentication has been attempted.
     */
    private int mAuthenticationAttempts = 0;

    /**
     * The app's fragment manager.
     */
    private final FragmentManager mFragmentManager;

    private final SharedPreferences mSharedPreferences;
    private final Context mContext;

    private static final Logger LOG = LoggerFactory.getLogger(FidoPinAuthenticationManager.class);

    /**
     * Constructs a FidoPinAuthenticationManager that can manage user PIN authentication.
     */
    FidoPinAuthenticationManager(FragmentActivity fragmentActivity, String title, String description, String keyName) {
        mFragmentManager = fragmentActivity.getSupportFragmentManager();
        mPinAuthenticationFragment.title = title;
        mPinAuthenticationFragment.description = description;
        mPinAuthenticationFragment.requiredPinLength = REQUIRED_PIN_LENGTH;

        mSharedPreferences = fragmentActivity.getSharedPreferences(
                SHARED_PREFERENCES, Context.MODE_PRIVATE);
        mContext = fragmentActivity;

        // Strip the 12 character tag preceding the key name
        String keyNameWithoutPinTag = keyName.substring(12);
        // The substring above throws if keyName has fewer than 12 characters. The legacy keys are
        // this stripped name plus a fixed suffix.
        mPinHashKey = keyNameWithoutPinTag + "/hash";
        mPinSaltKey = keyNameWithoutPinTag + "/salt";
        mPinAlgorithmKey = keyNameWithoutPinTag + "/algorithm";
        mPinIterationsKey = keyNameWithoutPinTag + "/iterations";
    }

    /**
     * Removes the legacy PIN data stored for the given key name.
     */
    static void deregister(String keyName, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES,
                Context.MODE_PRIVATE);
        // Only the hash key is checked; when it exists, all four keys are removed in one
        // asynchronous edit.
        if (sharedPreferences.contains(keyName + "/hash")) {
            sharedPreferences.edit()
                    .remove(keyName + "/hash")
                    .remove(keyName + "/salt")
                    .remove(keyName + "/algorithm")
                    .remove(keyName + "/iterations")
                    .apply();
        }
    }

    /**
     * Determines if PIN data exists from the legacy implementation - used to determine if the credential
     * needs migrating
     */
    boolean hasLegacyPinData() {
        // Both hash and salt must exist. Algorithm and iterations are checked later, during
        // migration.
        return mSharedPreferences.contains(mPinHashKey) && mSharedPreferences.contains(mPinSaltKey);
    }

    /**
     * Authenticates a previously registered PIN credential.
     *
     * @param persistenceKeyHandle the decrypted key handle corresponding to an existing PIN credential.
     * @return an {@link Observable} that completes after successful authentication, errors if
     * authentication has failed, or returns an empty Observable to indicate signature mismatch.
     */
    Observable<Void> authenticate(FidoASMUnwrappedKeyHandle persistenceKeyHandle, FidoASM asm,
                                  String keyID, String appID) {

        // Migrate legacy credential data, if necessary
        if (Objects.equals(persistenceKeyHandle.getUsername(), "Migrated") && hasLegacyPinData()) {
            // A handle whose username is "Migrated" is filled in from the legacy preferences the
            // first time it is authenticated.
            LOG.info("Migrating legacy PIN credential");
            String hash = mSharedPreferences.getString(mPinHashKey, null);
            String salt = mSharedPreferences.getString(mPinSaltKey, null);
            String algorithm = mSharedPreferences.getString(mPinAlgorithmKey, null);
            int iterations = mSharedPreferences.getInt(mPinIterationsKey, 0);

            // getInt returns the default 0 when the key is absent, so 0 iterations is treated as
            // missing data.
            if (hash == null || salt == null || algorithm == null || iterations == 0) {
                LOG.error("Unable to fetch shared preferences");
                return Observable.error(new FidoAuthenticationException("Unable to get shared preferences for PIN credential migration"));
            }

            // The stored algorithm string is never read. Migrated credentials are always recorded
            // with the SHA-1 code.
            persistenceKeyHandle.setLegacyData(HASH_ALGORITHM_CODE_LEGACY,
                    Base64.decodeBase64UrlSafe(hash), Base64.decodeBase64UrlSafe(salt),
                    iterations);

            EncryptedKeyHandle encryptedKeyHandle;
            try {
                encryptedKeyHandle = FidoPinAuthenticator.getEncryptedKeyHandle(persistenceKeyHandle);
            } catch (Exception e) {
                LOG.error("Failed to encrypt key handle", e);
                return Observable.error(new FidoAuthenticationException("Failed to encrypt keyhandle"));
            }

            // The updated handle is written back before the legacy keys are removed. A failure
            // before this point leaves the legacy data in place for the next attempt.
            asm.updateKeyHandle(mContext, FidoPinAuthenticator.AAID_STRING,
                    appID, keyID,
                    encryptedKeyHandle.getBase64UrlSafe());

            // Deregister the legacy credential now that the migration is complete
            mSharedPreferences.edit()
                    .remove(mPinHashKey)
                    .remove(mPinSaltKey)
                    .remove(mPinAlgorithmKey)
                    .remove(mPinIterationsKey)
                    .apply();

            LOG.info("PIN credential Migration complete");

        }

        // The lockout is checked before the PIN fragment is shown, so a locked-out user never sees
        // the prompt.
        long nextAllowedAttemptTime = mSharedPreferences.getLong(
                NEXT_ALLOWED_ATTEMPT_TIME_KEY, 0);
        if (nextAllowedAttemptTime != 0L) {
            int backOffTime = mSharedPreferences.getInt(BACKOFF_TIME_KEY, 0);
            // elapsedRealtime restarts at boot. timeRemainingLockedOut handles a current time that
            // is earlier than the lockout start.
            long currentTime = SystemClock.elapsedRealtime();
            long timeRemaining = timeRemainingLockedOut(nextAllowedAttemptTime,
                    backOffTime, currentTime);
            if (timeRemaining > 0) {
                // timeRemaining is in milliseconds.
                LOG.debug("User is locked out for {} seconds", timeRemaining / 1000);
                return Observable.error(new FidoAuthenticationException("User is locked out",
                        FidoASMStatusCode.UAF_ASM_STATUS_USER_LOCKOUT));
            }
        }

        mPinAuthenticationFragment.feedbackMessage = R.string.ggl_pin_enter;
        // Show the PIN entry fragment
        mFragmentManager.beginTransaction()
                .add(R.id.ggl_host_activity_fragment_container, mPinAuthenticationFragment)
                .commit();

        // Select the correct hash algorithm
        final String hashAlgorithm;
        // An unknown code throws here, synchronously and after the fragment has been added, rather
        // than through the returned Observable.
        switch (persistenceKeyHandle.getAlgorithm()) {
            case HASH_ALGORITHM_CODE_LEGACY:
                hashAlgorithm = HASH_ALGORITHM_LEGACY;
                break;
            case HASH_ALGORITHM_CODE:
                hashAlgorithm = HASH_ALGORITHM;
                break;
            default:
                throw new FatalError("Unknown algorithm code passed");
        }

        // Each emission from onPinEntered is one attempt, and null means the user cancelled.
        // Hashing moves to a new thread because hash requires a worker thread.
        return mPinAuthenticationFragment.onPinEntered
                .observeOn(Schedulers.newThread())
                .flatMap(s -> {
            if (s == null) {
                return Observable.error(new FidoAuthenticationException("Cancelled", FidoASMStatusCode.UAF_ASM_STATUS_USER_CANCELLED));
            }
            byte[] hashedPin;
            try {
                hashedPin = hash(hashAlgorithm, persistenceKeyHandle.getIterationCount(),
                        persistenceKeyHandle.getPinSalt(), s);
            } catch (GeneralSecurityException e) {
                LOG.error("Cannot hash pin", e);
                return Observable.error(new FidoAuthenticationException("Unable to hash PIN for authentication"));
            }
            // A match clears the persisted back-off so the next lockout starts again at 30
            // seconds.
            Boolean success = false;
            if (Arrays.equals(persistenceKeyHandle.getPinHash(), hashedPin)) {
                mSharedPreferences.edit().putInt(BACKOFF_TIME_KEY, 0)
                        .putLong(NEXT_ALLOWED_ATTEMPT_TIME_KEY, 0L)
                        .apply();
                success = true;
            }
            return Observable.just(success);
        })
                .observeOn(Clock.wrap(AndroidMainThreadScheduler.getInstance()))
                .<Void>flatMap(success -> {
                    if (success) {
                        return Observable.just(null);
                    }
                    else {
                        // This counter belongs to this instance only, so a new manager allows
                        // three more tries. The back-off level, however, carries over through
                        // preferences.
                        mAuthenticationAttempts++;
                        mPinAuthenticationFragment.showVerifyPinFailed();
                        int backOffTime = mSharedPreferences.getInt(BACKOFF_TIME_KEY, 0);
                        // A lockout is set on the third failure, or on any failure once back-off
                        // has reached 3600. Repeated rounds give 30, 300, 1800, then 3600 seconds
                        // every time. Returning empty lets first() wait for the next entry, and
                        // returning an error ends the flow.
                        if (mAuthenticationAttempts >= MAX_AUTHENTICATION_ATTEMPTS
                                || backOffTime == MAX_BACKOFF_TIME) {
                            switch (backOffTime) {
                                case 0:
                                    backOffTime = 30;
                                    break;
                                case 30:
                                    backOffTime = 300;
                                    break;
                                case 300:
                                    backOffTime = 1800;
                                    break;
                                default:
                                    backOffTime = MAX_BACKOFF_TIME;
                                    break;
                            }
                            LOG.debug("User is locked out for {}", backOffTime);
                            // For example, a 300-second back-off at elapsedRealtime 1,000,000
                            // stores 1,300,000.
                            long nextAttemptTime = SystemClock.elapsedRealtime()
                                    + (backOffTime * 1000L);
                            mSharedPreferences.edit()
                                    .putInt(BACKOFF_TIME_KEY, backOffTime)
                                    .putLong(NEXT_ALLOWED_ATTEMPT_TIME_KEY, nextAttemptTime)
                                    .apply();
                        }
                        // Check whether the user has reached the maximum amount of PIN attempts.
                        if (mAuthenticationAttempts >= MAX_AUTHENTICATION_ATTEMPTS
                                || backOffTime == MAX_BACKOFF_TIME) {
                            // The user has reached the maximum amount of PIN attempts or the
                            // maximum back off time, so the observable sends an error.
                            return Observable.error(new FidoASMException(
                                    "Unable to authenticate, user exceeded maximum PIN attempts",
                                    FidoASMStatusCode.UAF_ASM_STATUS_USER_LOCKOUT, null));
                        } else {
                            // Else simply return an empty observable and wait for the next
                            // PIN entry.
                            return Observable.empty();
                        }
                    }
                })
                .first();
    }

    /**
     * Registers the user's PIN. The user enters their PIN twice; if the two entries differ the
     * user is prompted to enter their PIN again.
     *
     * @param username the username associated with this keyhandle
     * @return an {@link Observable} that errors with {@link FidoRegistrationException} if the user
     * cancels the PIN registration process.
     */
    Observable<FidoASMUnwrappedKeyHandle> register(final String username) {
        // Must be called on the main thread, as generateSalt checks again.
        Utils.verifyMainThread();

        // Verify the PIN registration is supported
        if (!canRegister()) {
            throw new FatalError("Unable to register");
        }

        mPinAuthenticationFragment.feedbackMessage = R.string.ggl_pin_create;
        mFragmentManager.beginTransaction()
                .add(R.id.ggl_host_activity_fragment_container, mPinAuthenticationFragment)
                .commit();

        // Create reference for initial PIN hash (i.e. before "Confirm Pin")
        final byte[][] firstPinHash = new byte[1][];

        // One salt is used for both entries so that identical PINs produce identical hashes for
        // the confirmation comparison.
        final byte[] salt = generateSalt();
        return mPinAuthenticationFragment.onPinEntered
                .observeOn(Schedulers.newThread())
                .flatMap(s -> {
                    if (s == null) {
                        return Observable.error(new FidoRegistrationException("Cancelled", FidoASMStatusCode.UAF_ASM_STATUS_USER_CANCELLED));
                    }
                    byte[] entry;
                    try {
                        // This choice by API level must agree with the algorithm code chosen at
                        // confirmation below. Otherwise the stored code would name the wrong
                        // algorithm.
                        final String hashAlgorithm = Build.VERSION.SDK_INT
                                >= Build.VERSION_CODES.O
                                ? HASH_ALGORITHM : HASH_ALGORITHM_LEGACY;
                        Utils.verifyWorkerThread();
                        entry = hash(hashAlgorithm, HASH_ITERATIONS, salt, s);
                    } catch (GeneralSecurityException e) {
                        LOG.error("Cannot hash pin", e);
                        return Observable.error(new FidoRegistrationException("Unable to hash PIN for registration"));
                    }
                    return Observable.just(entry);
                })
                .observeOn(AndroidMainThreadScheduler.getInstance())
                .flatMap(entry -> {
                    Utils.verifyMainThread();
                    byte[] firstEntry = firstPinHash[0];
                    // The first entry is kept and confirmation is requested. A mismatch clears it,
                    // so the user enters both PINs again.
                    if (firstEntry == null) {
                        mPinAuthenticationFragment.showVerifyPin();
                        firstPinHash[0] = entry;
                        return Observable.empty();
                    } else if (Arrays.equals(firstEntry, entry)) {
                        // Record the algorithm code matching the algorithm used for hashing
                        final int hashAlgorithmCode = Build.VERSION.SDK_INT
                                >= Build.VERSION_CODES.O
                                ? HASH_ALGORITHM_CODE : HASH_ALGORITHM_CODE_LEGACY;
                        return Observable.just(new FidoASMUnwrappedKeyHandle(
                                hashAlgorithmCode, entry, salt, HASH_ITERATIONS, username));
                    } else {
                        mPinAuthenticationFragment.showVerifyPinFailed();
                        mPinAuthenticationFragment.showFeedback(R.string.ggl_pin_create);
                        firstPinHash[0] = null;
                        return Observable.empty();
                    }
                })
                .first();
    }

    /**
     * Determines whether the user is currently locked out from entering their
     * registered pin.
     *
     * @param nextAttemptTime         the time at which the user is allowed to enter their PIN.
     * @param backOffTime             the amount of time the user has been locked out for.
     * @param elapsedRealTimeCurrent  the current elapsed real time of the device.
     * @return {@code true} if there is an active lockout {@code false} otherwise.
     */
    public static boolean isUserLockedOut(final long nextAttemptTime, final long backOffTime,
                                          final long elapsedRealTimeCurrent) {
        // backOffTime is in seconds and both times are elapsedRealtime milliseconds.
        return timeRemainingLockedOut(nextAttemptTime, backOffTime, elapsedRealTimeCurrent) > 0;
    }

    /**
     * Compute the amount of time remaining in the users lockout. If the elapsedRealTimeCurrent
     * precedes the start of the lockout, the back off time is used in place of the next attempt
     * time.
     *
     * @param nextAttemptTime         the time at which the user is allowed to enter their PIN.
     * @param backOffTime             the amount of time the user has been locked out for.
     * @param elapsedRealTimeCurrent  the current elapsed real time of the device.
     * @return the amount of time remaining in the users lockout
     */
    private static long timeRemainingLockedOut(final long nextAttemptTime, final long backOffTime,
                                          final long elapsedRealTimeCurrent) {
        // The result is in milliseconds, and a value of zero or less means unlocked. With next
        // 1,300,000 and back-off 300 the lockout starts at 1,000,000. At 1,100,000 the remaining
        // time is 200,000. After a reboot, at 50,000, the remaining time is 300,000 − 50,000 =
        // 250,000.
        long backOffTimeMs = backOffTime * 1000L;
        return ((elapsedRealTimeCurrent < (nextAttemptTime - backOffTimeMs))
                ? backOffTimeMs : nextAttemptTime) - elapsedRealTimeCurrent;
    }

    /**
     * @return true if can register PIN
     */
    boolean canRegister() {
        // Always true, so register never takes its FatalError branch.
        return true;
    }

    /**
     * Hashes the user's entry.
     *
     * @param hashAlgorithm The key generation algorithm
     * @param iterations Number of iterations
     * @param salt The pin salt
     * @param entry The user's entry
     * @return the hash bytes.
     * @throws GeneralSecurityException if hashing fails.
     */
    private byte[] hash(final String hashAlgorithm,
                        final int iterations,
                        final byte[] salt,
                        final String entry) throws GeneralSecurityException {
        Utils.verifyWorkerThread();
        SecretKeyFactory secretKeyFactory
                = SecretKeyFactory.getInstance(hashAlgorithm);
        // Iterations and salt come from the caller. Changing HASH_ITERATIONS affects only new
        // registrations, because authentication uses the count stored in the handle.
        PBEKeySpec pbeKeySpec = new PBEKeySpec(entry.toCharArray(), salt,
                iterations, HASH_OUTPUT_LENGTH);
        SecretKey secretKey = secretKeyFactory.generateSecret(pbeKeySpec);
        return secretKey.getEncoded();
    }

    /**
     * Generates a salt.
     *
     * @return the salt bytes.
     */
    private byte[] generateSalt() {
        Utils.verifyMainThread();
        SecureRandom secureRandom = new SecureRandom();
        // 32 random bytes, stored in the key handle alongside the hash.
        final byte[] salt = new byte[32];
        secureRandom.nextBytes(salt);
        return salt;
    }

}
