/*
 * Stores the SDK's tables in one SQLite file opened by the constructor, with one method per table
 * operation and close releasing the file. Credentials and keys are looked up by blob ids: most
 * reads compare SQLite's hex() of the column with an upper-case hex string, while deletes bind the
 * byte array directly. Tables with a natural key replace the row on a duplicate insert, while
 * fido_credentials, asm_registrations, notifications and e2e_updates append and throw SQLException
 * on failure. Dates are stored as epoch milliseconds, and enums and UUIDs as their names and
 * strings, which reads convert back.
 */
package com.mellarel.security.mobileaccess;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellarel.security.fidoauthenticators.FidoASMPersistenceAppRegistration;
import com.mellarel.security.fidoauthenticators.FidoASMPersistenceKeyHandle;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's database in one SQLite file. Tables are created when missing; values are always
 * bound as parameters.
 */
class DefaultDatabase implements Database {
    /**
     * Every statement uses IF NOT EXISTS, so running the list on an existing file does nothing,
     * and it never changes a table that already exists with other columns.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS mobile_credentials (id BLOB PRIMARY KEY, facility_id INTEGER NOT NULL,"
                    + " facility_name TEXT, session_uri TEXT, registered_on INTEGER, second_factor INTEGER NOT NULL DEFAULT 0,"
                    + " extra_data TEXT, revoked INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS fido_credentials (credential_id BLOB NOT NULL, app_id TEXT NOT NULL,"
                    + " aaid BLOB NOT NULL, key_id BLOB NOT NULL)",
            "CREATE TABLE IF NOT EXISTS asm_registrations (caller_id TEXT NOT NULL, aaid TEXT NOT NULL,"
                    + " app_id TEXT NOT NULL, key_id TEXT NOT NULL, key_handle TEXT)",
            "CREATE TABLE IF NOT EXISTS asm_registration_counts (aaid TEXT PRIMARY KEY, value TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS totp_secrets (credential_id BLOB PRIMARY KEY, value BLOB NOT NULL)",
            "CREATE TABLE IF NOT EXISTS salto_keys (credential_id BLOB NOT NULL, salto_server_id TEXT NOT NULL, name TEXT,"
                    + " value TEXT, issue_time INTEGER, expiry_time INTEGER, source_site_facility_id INTEGER NOT NULL,"
                    + " PRIMARY KEY (credential_id, salto_server_id))",
            "CREATE TABLE IF NOT EXISTS aperio_keys (credential_id BLOB NOT NULL, source_site_facility_id INTEGER NOT NULL,"
                    + " value BLOB NOT NULL, PRIMARY KEY (credential_id, source_site_facility_id))",
            "CREATE TABLE IF NOT EXISTS notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, credential_id BLOB NOT NULL,"
                    + " title TEXT, body TEXT, occurrence_time INTEGER, status TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS e2e_updates (id INTEGER PRIMARY KEY AUTOINCREMENT, credential_id BLOB NOT NULL,"
                    + " update_type TEXT NOT NULL, data BLOB NOT NULL)",
    };

    private final SQLiteDatabase mDb;

    DefaultDatabase(File file) {
        // openOrCreateDatabase needs the directory to exist; mkdirs creates missing parents, its
        // result is ignored, and any failure shows up when the file is opened.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        mDb = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The tables are created on every open, before any other method can run against them.
        for (String statement : SCHEMA) {
            mDb.execSQL(statement);
        }
    }

    @Override
    public void close() {
        mDb.close();
    }

    @Override
    public void addFidoCredential(FidoCredential credential) {
        ContentValues values = new ContentValues();
        values.put("credential_id", credential.credentialId);
        values.put("app_id", credential.appId);
        values.put("aaid", credential.aaid);
        values.put("key_id", credential.keyId);
        // fido_credentials has no key, so adding the same credential twice stores two rows, and
        // both come back from the getters.
        mDb.insertOrThrow("fido_credentials", null, values);
    }

    @Override
    public List<FidoCredential> getFidoCredentials(byte[] credentialId) {
        // Comparing hex text lets a String argument select a blob column. Example: id bytes {0x0a,
        // 0xff} become "0AFF", which matches hex(credential_id) for the same bytes.
        return readFidoCredentials(mDb.rawQuery(
                "SELECT credential_id, app_id, aaid, key_id FROM fido_credentials WHERE hex(credential_id) = ?",
                new String[]{hex(credentialId)}));
    }

    @Override
    public List<FidoCredential> getFidoCredentials(int facilityId) {
        // The facility number is bound as text and compared through the INTEGER column's affinity,
        // so "42" matches 42. FIDO rows without a matching mobile credential row are left out by
        // the join.
        return readFidoCredentials(mDb.rawQuery(
                "SELECT f.credential_id, f.app_id, f.aaid, f.key_id FROM fido_credentials f"
                        + " JOIN mobile_credentials m ON m.id = f.credential_id WHERE m.facility_id = ?",
                new String[]{String.valueOf(facilityId)}));
    }

    /** Blobs are matched through SQLite's hex(), which gives upper-case digits. */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            // With a byte argument, %02X formats negative values as unsigned, so -1 gives "FF" and
            // each byte adds exactly two digits; an empty array gives an empty string.
            out.append(String.format(Locale.US, "%02X", b));
        }
        return out.toString();
    }

    private static List<FidoCredential> readFidoCredentials(Cursor cursor) {
        List<FidoCredential> credentials = new ArrayList<>();
        // This method owns the cursor and closes it even when reading a row throws.
        try {
            while (cursor.moveToNext()) {
                credentials.add(new FidoCredential(cursor.getBlob(0), cursor.getString(1), cursor.getBlob(2), cursor.getBlob(3)));
            }
        } finally {
            cursor.close();
        }
        return credentials;
    }

    @Override
    public boolean containsFidoCredentials() {
        // LIMIT 1 stops at the first row, so moveToFirst is false only for an empty table.
        try (Cursor cursor = mDb.rawQuery("SELECT 1 FROM fido_credentials LIMIT 1", null)) {
            return cursor.moveToFirst();
        }
    }

    @Override
    public void deleteFidoCredential(byte[] credentialId) {
        mDb.execSQL("DELETE FROM fido_credentials WHERE credential_id = ?", new Object[]{credentialId});
    }

    @Override
    public byte[] findMobileCredentialToUse(int facilityId) {
        // Picks the facility's newest non-revoked credential by registered_on. SQLite sorts NULL
        // lowest, so an undated row is chosen only when no dated one exists, and null is returned
        // when no row qualifies.
        try (Cursor cursor = mDb.rawQuery("SELECT id FROM mobile_credentials WHERE facility_id = ? AND revoked = 0"
                + " ORDER BY registered_on DESC LIMIT 1", new String[]{String.valueOf(facilityId)})) {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    @Override
    public void addMobileCredential(MobileCredential credential) {
        ContentValues values = new ContentValues();
        values.put("id", credential.id);
        values.put("facility_id", credential.facilityId);
        values.put("facility_name", credential.name);
        values.put("session_uri", credential.sessionUri);
        values.put("registered_on", credential.registeredOn == null ? null : credential.registeredOn.getTime());
        values.put("second_factor", credential.isSecondFactor ? 1 : 0);
        values.put("extra_data", credential.extraData);
        values.put("revoked", credential.revoked ? 1 : 0);
        // Replacing on the id key overwrites every column, so re-adding a credential with the same
        // id replaces the stored one completely.
        mDb.insertWithOnConflict("mobile_credentials", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The column order here fixes the indexes that readMobileCredentials reads, so both must
     * change together.
     */
    private static final String MOBILE_CREDENTIAL_COLUMNS =
            "SELECT id, facility_id, facility_name, session_uri, registered_on, second_factor, extra_data, revoked FROM mobile_credentials";

    @Override
    public MobileCredential getMobileCredential(byte[] credentialId) {
        List<MobileCredential> found = readMobileCredentials(
                mDb.rawQuery(MOBILE_CREDENTIAL_COLUMNS + " WHERE hex(id) = ?", new String[]{hex(credentialId)}));
        // id is the primary key, so at most one row matches; no matching row gives null.
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public List<MobileCredential> getMobileCredentials() {
        // Oldest first; undated credentials come before all dated ones.
        return readMobileCredentials(mDb.rawQuery(MOBILE_CREDENTIAL_COLUMNS + " ORDER BY registered_on", null));
    }

    private static List<MobileCredential> readMobileCredentials(Cursor cursor) {
        List<MobileCredential> credentials = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // Any nonzero integer in second_factor or revoked reads back as true.
                credentials.add(new MobileCredential(cursor.getBlob(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.isNull(4) ? null : new Date(cursor.getLong(4)), cursor.getInt(5) != 0,
                        cursor.getString(6), cursor.getInt(7) != 0));
            }
        } finally {
            cursor.close();
        }
        return credentials;
    }

    @Override
    public void deleteMobileCredential(byte[] credentialId) {
        mDb.execSQL("DELETE FROM mobile_credentials WHERE id = ?", new Object[]{credentialId});
    }

    @Override
    public void addTotpSecret(TotpSecret secret) {
        ContentValues values = new ContentValues();
        values.put("credential_id", secret.credentialId);
        values.put("value", secret.value);
        // One secret per credential: adding again replaces the stored value.
        mDb.insertWithOnConflict("totp_secrets", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public List<TotpSecret> getTotpSecrets() {
        List<TotpSecret> secrets = new ArrayList<>();
        // rowid follows insertion order, but a replaced row is deleted and inserted again with a
        // new rowid.
        try (Cursor cursor = mDb.rawQuery("SELECT credential_id, value FROM totp_secrets ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                secrets.add(new TotpSecret(cursor.getBlob(0), cursor.getBlob(1)));
            }
        }
        return secrets;
    }

    @Override
    public void deleteTotpSecret(byte[] credentialId) {
        mDb.execSQL("DELETE FROM totp_secrets WHERE credential_id = ?", new Object[]{credentialId});
    }

    @Override
    public void addSaltoKey(SaltoKey key) {
        ContentValues values = new ContentValues();
        values.put("credential_id", key.credentialId);
        // The server UUID is stored as its string and parsed back with UUID.fromString, so the two
        // conversions must stay in step.
        values.put("salto_server_id", key.saltoServerId.toString());
        values.put("name", key.name);
        values.put("value", key.value);
        values.put("issue_time", key.issueTime == null ? null : key.issueTime.getTime());
        values.put("expiry_time", key.expiryTime == null ? null : key.expiryTime.getTime());
        values.put("source_site_facility_id", key.sourceSiteFacilityId);
        // The credential and server pair is the key, so a credential holds one key per Salto
        // server, and adding again replaces it.
        mDb.insertWithOnConflict("salto_keys", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public List<SaltoKey> getSaltoKeys() {
        List<SaltoKey> keys = new ArrayList<>();
        try (Cursor cursor = mDb.rawQuery("SELECT credential_id, salto_server_id, name, value, issue_time, expiry_time,"
                + " source_site_facility_id FROM salto_keys ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                keys.add(new SaltoKey(cursor.getBlob(0), UUID.fromString(cursor.getString(1)), cursor.getString(2),
                        cursor.getString(3), cursor.isNull(4) ? null : new Date(cursor.getLong(4)),
                        cursor.isNull(5) ? null : new Date(cursor.getLong(5)), cursor.getInt(6)));
            }
        }
        return keys;
    }

    @Override
    public void deleteSaltoKey(byte[] credentialId, UUID saltoServerId) {
        // The UUID is bound in the same string form that addSaltoKey stored, which lets the text
        // comparison match.
        mDb.execSQL("DELETE FROM salto_keys WHERE credential_id = ? AND salto_server_id = ?",
                new Object[]{credentialId, saltoServerId.toString()});
    }

    @Override
    public void deleteSaltoKeysForCredential(byte[] credentialId) {
        mDb.execSQL("DELETE FROM salto_keys WHERE credential_id = ?", new Object[]{credentialId});
    }

    @Override
    public void addAperioKey(AperioKey key) {
        ContentValues values = new ContentValues();
        values.put("credential_id", key.credentialId);
        values.put("source_site_facility_id", key.sourceSiteFacilityId);
        values.put("value", key.encryptedData);
        // Keyed by credential and source facility; the encrypted data goes into the value column.
        mDb.insertWithOnConflict("aperio_keys", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public List<AperioKey> getAperioKeys() {
        List<AperioKey> keys = new ArrayList<>();
        try (Cursor cursor = mDb.rawQuery("SELECT credential_id, source_site_facility_id, value FROM aperio_keys ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                keys.add(new AperioKey(cursor.getBlob(0), cursor.getInt(1), cursor.getBlob(2)));
            }
        }
        return keys;
    }

    @Override
    public void deleteAperioKey(byte[] credentialId, int sourceSiteFacilityId) {
        mDb.execSQL("DELETE FROM aperio_keys WHERE credential_id = ? AND source_site_facility_id = ?",
                new Object[]{credentialId, sourceSiteFacilityId});
    }

    @Override
    public void deleteAperioKeyForCredential(byte[] credentialId) {
        mDb.execSQL("DELETE FROM aperio_keys WHERE credential_id = ?", new Object[]{credentialId});
    }

    @Override
    public BroadcastNotification addNotification(BroadcastNotification notification) {
        ContentValues values = new ContentValues();
        values.put("credential_id", notification.credentialId);
        values.put("title", notification.title);
        values.put("body", notification.body);
        values.put("occurrence_time", notification.occurrenceTime == null ? null : notification.occurrenceTime.getTime());
        // The status is stored by enum name and read back with valueOf, so renaming a constant
        // makes older rows unreadable.
        values.put("status", notification.status.name());
        // insertOrThrow returns the new AUTOINCREMENT id, which the returned copy carries; any id
        // on the argument is not used.
        long id = mDb.insertOrThrow("notifications", null, values);
        return new BroadcastNotification(id, notification.credentialId, notification.title, notification.body,
                notification.occurrenceTime, notification.status);
    }

    @Override
    public List<BroadcastNotification> getNotifications() {
        List<BroadcastNotification> notifications = new ArrayList<>();
        try (Cursor cursor = mDb.rawQuery("SELECT id, credential_id, title, body, occurrence_time, status FROM notifications"
                + " ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                notifications.add(new BroadcastNotification(cursor.getLong(0), cursor.getBlob(1), cursor.getString(2),
                        cursor.getString(3), cursor.isNull(4) ? null : new Date(cursor.getLong(4)),
                        NotificationStatus.valueOf(cursor.getString(5))));
            }
        }
        return notifications;
    }

    @Override
    public void deleteNotifications(Long[] ids) {
        // One statement per id, with no transaction around them; an id with no row deletes
        // nothing.
        for (Long id : ids) {
            mDb.execSQL("DELETE FROM notifications WHERE id = ?", new Object[]{id});
        }
    }

    @Override
    public void setNotificationStatus(long id, NotificationStatus status) {
        // Updating an unknown id changes nothing and raises no error.
        mDb.execSQL("UPDATE notifications SET status = ? WHERE id = ?", new Object[]{status.name(), id});
    }

    @Override
    public void addE2eUpdate(byte[] credentialId, E2eUpdateType updateType, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("credential_id", credentialId);
        values.put("update_type", updateType.name());
        values.put("data", data);
        mDb.insertOrThrow("e2e_updates", null, values);
    }

    @Override
    public List<E2eUpdate> getE2eUpdates(byte[] credentialId, long limit) {
        // rawQuery binds only strings, so the limit is bound as text and the CAST turns it back
        // into an integer for LIMIT; in SQLite a negative limit means no limit. Ordering by id
        // returns the oldest updates first.
        return readE2eUpdates(mDb.rawQuery("SELECT id, update_type, data FROM e2e_updates WHERE hex(credential_id) = ?"
                + " ORDER BY id LIMIT CAST(? AS INTEGER)", new String[]{hex(credentialId), String.valueOf(limit)}));
    }

    @Override
    public List<E2eUpdate> getE2eUpdates(byte[] credentialId, E2eUpdateType updateType, long limit) {
        // Works like the query above but keeps only rows of one update type, matched by its enum
        // name.
        return readE2eUpdates(mDb.rawQuery("SELECT id, update_type, data FROM e2e_updates WHERE hex(credential_id) = ?"
                + " AND update_type = ? ORDER BY id LIMIT CAST(? AS INTEGER)", new String[]{hex(credentialId), updateType.name(), String.valueOf(limit)}));
    }

    private static List<E2eUpdate> readE2eUpdates(Cursor cursor) {
        List<E2eUpdate> updates = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                // valueOf throws when a stored name no longer matches an E2eUpdateType constant.
                updates.add(new E2eUpdate(cursor.getLong(0), E2eUpdateType.valueOf(cursor.getString(1)), cursor.getBlob(2)));
            }
        } finally {
            cursor.close();
        }
        return updates;
    }

    @Override
    public long getE2eUpdatesCount(byte[] credentialId) {
        try (Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM e2e_updates WHERE hex(credential_id) = ?",
                new String[]{hex(credentialId)})) {
            // COUNT(*) always yields one row, so the zero fallback only guards against an empty
            // cursor.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    @Override
    public long getE2eUpdatesCount(byte[] credentialId, E2eUpdateType updateType) {
        try (Cursor cursor = mDb.rawQuery("SELECT COUNT(*) FROM e2e_updates WHERE hex(credential_id) = ? AND update_type = ?",
                new String[]{hex(credentialId), updateType.name()})) {
            // Counts only rows stored under this type's enum name.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    @Override
    public void deleteE2eUpdates(List<Long> ids) {
        // Each id is deleted by its own statement; ids with no row are skipped silently.
        for (Long id : ids) {
            mDb.execSQL("DELETE FROM e2e_updates WHERE id = ?", new Object[]{id});
        }
    }

    @Override
    public FidoASMPersistenceAppRegistration[] getRegistrations(String callerId, String aaid) {
        // LinkedHashMap keeps app ids in the order of their first rows. Example: rows (A, k1), (B,
        // k2), (A, k3) give registration A with [k1, k3], then B with [k2]; no rows give an empty
        // array.
        Map<String, List<FidoASMPersistenceKeyHandle>> byAppId = new LinkedHashMap<>();
        try (Cursor cursor = mDb.rawQuery("SELECT app_id, key_id, key_handle FROM asm_registrations"
                + " WHERE caller_id = ? AND aaid = ? ORDER BY rowid", new String[]{callerId, aaid})) {
            while (cursor.moveToNext()) {
                List<FidoASMPersistenceKeyHandle> handles = byAppId.get(cursor.getString(0));
                if (handles == null) {
                    handles = new ArrayList<>();
                    byAppId.put(cursor.getString(0), handles);
                }
                handles.add(new FidoASMPersistenceKeyHandle(cursor.getString(1), cursor.getString(2)));
            }
        }
        List<FidoASMPersistenceAppRegistration> registrations = new ArrayList<>();
        for (Map.Entry<String, List<FidoASMPersistenceKeyHandle>> entry : byAppId.entrySet()) {
            registrations.add(new FidoASMPersistenceAppRegistration(entry.getKey(),
                    entry.getValue().toArray(new FidoASMPersistenceKeyHandle[0])));
        }
        return registrations.toArray(new FidoASMPersistenceAppRegistration[0]);
    }

    @Override
    public void addRegistration(String callerId, String aaid, String appId, String keyId, String keyHandle) {
        ContentValues values = new ContentValues();
        values.put("caller_id", callerId);
        values.put("aaid", aaid);
        values.put("app_id", appId);
        values.put("key_id", keyId);
        values.put("key_handle", keyHandle);
        // No key on this table, so repeating the same registration stores it twice.
        mDb.insertOrThrow("asm_registrations", null, values);
    }

    /**
     * An empty app id deletes every registration of the caller and AAID.
     */
    @Override
    public void deleteRegistration(String callerId, String aaid, String appId, String keyId) {
        // appId must not be null; when it is empty, keyId plays no part in the delete.
        if (appId.isEmpty()) {
            mDb.delete("asm_registrations", "caller_id = ? AND aaid = ?", new String[]{callerId, aaid});
        } else {
            mDb.delete("asm_registrations", "caller_id = ? AND aaid = ? AND app_id = ? AND key_id = ?",
                    new String[]{callerId, aaid, appId, keyId});
        }
    }

    @Override
    public void updateKeyHandle(String aaid, String keyId, String newKeyHandle) {
        ContentValues values = new ContentValues();
        values.put("key_handle", newKeyHandle);
        // The update is not limited to one caller or app id: every registration with this AAID and
        // key id gets the new handle.
        mDb.update("asm_registrations", values, "aaid = ? AND key_id = ?", new String[]{aaid, keyId});
    }

    @Override
    public String getRegistrationCount(String aaid) {
        try (Cursor cursor = mDb.rawQuery("SELECT value FROM asm_registration_counts WHERE aaid = ?", new String[]{aaid})) {
            // An AAID with no stored count reads as "1".
            return cursor.moveToFirst() ? cursor.getString(0) : "1";
        }
    }

    @Override
    public void setRegistrationCount(String aaid, String value) {
        ContentValues values = new ContentValues();
        values.put("aaid", aaid);
        values.put("value", value);
        // Replacing on the aaid key keeps exactly one count per AAID.
        mDb.insertWithOnConflict("asm_registration_counts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
