package com.mellarel.security.mobileaccess;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellarel.security.fidoauthenticators.FidoASMPersistenceAppRegistration;
import com.mellarel.security.fidoauthenticators.FidoASMPersistenceKeyHandle;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's database in one SQLite file. Tables are created when missing; values are always
 * bound as parameters.
 */
class DefaultDatabase implements Database {
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS mobile_credentials (id BLOB PRIMARY KEY, facility_id INTEGER NOT NULL,"
                    + " facility_name TEXT, session_uri TEXT, registered_on INTEGER, second_factor INTEGER NOT NULL DEFAULT 0,"
                    + " extra_data TEXT, revoked INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS fido_credentials (credential_id BLOB NOT NULL, app_id TEXT NOT NULL,"
                    + " aaid BLOB NOT NULL, key_id BLOB NOT NULL)",
            "CREATE TABLE IF NOT EXISTS asm_registrations (caller_id TEXT NOT NULL, aaid TEXT NOT NULL,"
                    + " app_id TEXT NOT NULL, key_id TEXT NOT NULL, key_handle TEXT)",
            "CREATE TABLE IF NOT EXISTS asm_registration_counts (aaid TEXT PRIMARY KEY, value TEXT NOT NULL)",
    };

    private final SQLiteDatabase mDb;

    DefaultDatabase(File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        mDb = SQLiteDatabase.openOrCreateDatabase(file, null);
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
        mDb.insertOrThrow("fido_credentials", null, values);
    }

    @Override
    public List<FidoCredential> getFidoCredentials(byte[] credentialId) {
        return readFidoCredentials(mDb.rawQuery(
                "SELECT credential_id, app_id, aaid, key_id FROM fido_credentials WHERE hex(credential_id) = ?",
                new String[]{hex(credentialId)}));
    }

    @Override
    public List<FidoCredential> getFidoCredentials(int facilityId) {
        return readFidoCredentials(mDb.rawQuery(
                "SELECT f.credential_id, f.app_id, f.aaid, f.key_id FROM fido_credentials f"
                        + " JOIN mobile_credentials m ON m.id = f.credential_id WHERE m.facility_id = ?",
                new String[]{String.valueOf(facilityId)}));
    }

    /** Blobs are matched through SQLite's hex(), which gives upper-case digits. */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format(Locale.US, "%02X", b));
        }
        return out.toString();
    }

    private static List<FidoCredential> readFidoCredentials(Cursor cursor) {
        List<FidoCredential> credentials = new ArrayList<>();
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
        try (Cursor cursor = mDb.rawQuery("SELECT id FROM mobile_credentials WHERE facility_id = ? AND revoked = 0"
                + " ORDER BY registered_on DESC LIMIT 1", new String[]{String.valueOf(facilityId)})) {
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    @Override
    public FidoASMPersistenceAppRegistration[] getRegistrations(String callerId, String aaid) {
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
        mDb.insertOrThrow("asm_registrations", null, values);
    }

    /**
     * An empty app id deletes every registration of the caller and AAID.
     */
    @Override
    public void deleteRegistration(String callerId, String aaid, String appId, String keyId) {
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
        mDb.update("asm_registrations", values, "aaid = ? AND key_id = ?", new String[]{aaid, keyId});
    }

    @Override
    public String getRegistrationCount(String aaid) {
        try (Cursor cursor = mDb.rawQuery("SELECT value FROM asm_registration_counts WHERE aaid = ?", new String[]{aaid})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "1";
        }
    }

    @Override
    public void setRegistrationCount(String aaid, String value) {
        ContentValues values = new ContentValues();
        values.put("aaid", aaid);
        values.put("value", value);
        mDb.insertWithOnConflict("asm_registration_counts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
