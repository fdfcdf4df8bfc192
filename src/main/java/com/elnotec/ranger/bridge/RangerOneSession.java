package com.elnotec.ranger.bridge;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

/**
 * Singleton access to RangerOne session data stored in ranger's SQLite database.
 *
 * Reads session data directly from app_state table. Decryption is not implemented,
 * so encrypted entries are logged as warnings and skipped.
 *
 * Usage:
 *   RangerOneSession session = RangerOneSession.getInstance(context);
 *   String authKind = session.getAuthKind();
 */
public class RangerOneSession {

    /**
     * Holds the first instance built by getInstance. Nothing resets it, so after close() the same
     * object stays and the next read reopens the file.
     */
    private static final String TAG = "RangerOneSession";
    private static final String DB_FILE_NAME = "main.db";

    private static RangerOneSession instance;

    private final Context context;
    private SQLiteDatabase db;

    private RangerOneSession(Context context) {
        // Keeps the application context so the singleton does not hold on to an Activity passed in
        // by a caller.
        this.context = context.getApplicationContext();
        openDatabase();
    }

    /**
     * Get singleton instance.
     *
     * @param context Any context (Activity, Application, etc.)
     * @return RangerOneSession instance
     */
    public static synchronized RangerOneSession getInstance(Context context) {
        // Because this is synchronized, concurrent first calls build only one instance. The
        // context argument is ignored once an instance exists.
        if (instance == null) {
            instance = new RangerOneSession(context);
        }
        return instance;
    }

    /**
     * Open the database. Called on init and when reference needs refresh.
     */
    private void openDatabase() {
        try {
            // The app's main.db, the one TAppDb opens.
            File dbFile = context.getDatabasePath(DB_FILE_NAME);

            // A missing file or a failed open leaves db null. Every reader then returns its empty
            // default instead of throwing, and each later read retries the open.
            if (!dbFile.exists()) {
                Log.w(TAG, "Database file not found: " + dbFile.getAbsolutePath());
                return;
            }

            // Opened read-only, since this class never writes. NO_LOCALIZED_COLLATORS skips
            // setting up locale collation.
            db = SQLiteDatabase.openDatabase(
                dbFile.getAbsolutePath(),
                null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS
            );
            Log.d(TAG, "Database opened successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to open database", e);
        }
    }

    /**
     * Ensure database is open and valid. Reopens if needed.
     */
    private void ensureDatabase() {
        // Covers both a failed earlier open and a connection shut by close().
        if (db == null || !db.isOpen()) {
            openDatabase();
        }
    }

    /**
     * Read a raw value from app_state table.
     *
     * Encrypted entries (encrypted=1) are logged as warnings and skipped,
     * because decryption is not implemented.
     *
     * @param key The app_state key
     * @return The value string, or null if not found/encrypted/error
     */
    private String readAppStateValueRaw(String key) {
        ensureDatabase();
        if (db == null) return null;

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                "SELECT value, encrypted FROM app_state WHERE key = ?",
                new String[]{key}
            );

            // If a key matches several rows, only the first one returned is used.
            if (cursor.moveToFirst()) {
                String value = cursor.getString(0);
                int encrypted = cursor.getInt(1);

                // Only exactly 1 marks a value as encrypted. Any other number returns the value as
                // stored.
                if (encrypted == 1) {
                    Log.w(TAG, "Encrypted value found for key: " + key + " — skipping (decryption not implemented)");
                    return null;
                }

                return value;
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error reading app_state key: " + key, e);
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Read a string value from app_state, handling JSON-quoted strings.
     */
    private String readAppStateString(String key) {
        String value = readAppStateValueRaw(key);
        // Missing, encrypted, empty and the literal text null all become "", so callers cannot
        // tell them apart.
        if (value == null || value.isEmpty() || value.equals("null")) return "";

        // A lone " character passes both checks, and substring(1, 0) throws. The catch then
        // returns that character unchanged.
        try {
            // Strip JSON quotes
            if (value.startsWith("\"") && value.endsWith("\"")) {
                // Removes only the outer pair and leaves escapes inside as stored. For example,
                // "abc" with quotes becomes abc.
                return value.substring(1, value.length() - 1);
            }
            return value;
        } catch (Exception e) {
            return value != null ? value : "";
        }
    }

    /**
     * Read a boolean value from app_state.
     */
    private boolean readAppStateBoolean(String key) {
        String value = readAppStateValueRaw(key);
        if (value == null || value.isEmpty()) return false;
        // Only "true" in any case, or "1", counts as true. A JSON-quoted "true" is not stripped
        // here and reads as false.
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    /**
     * Read a long value from app_state.
     */
    private long readAppStateLong(String key) {
        String value = readAppStateValueRaw(key);
        if (value == null || value.isEmpty()) return 0;
        try {
            // Expects plain digits. A quoted value or a decimal such as 1.7E9 fails to parse and
            // reads as 0.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Read a value from the config table.
     */
    private String readConfigValue(String key) {
        ensureDatabase();
        if (db == null) return "";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                "SELECT value FROM config WHERE key = ?",
                new String[]{key}
            );

            if (cursor.moveToFirst()) {
                String value = cursor.getString(0);
                // Strips quotes the same way as readAppStateString, but a stored null is returned
                // as the text "null". A lone " makes substring throw, and the catch turns that
                // into "".
                if (value != null && value.startsWith("\"") && value.endsWith("\"")) {
                    return value.substring(1, value.length() - 1);
                }
                return value != null ? value : "";
            }
            return "";
        } catch (Exception e) {
            Log.e(TAG, "Error reading config key: " + key, e);
            return "";
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // ==================== Config Table Getters ====================

    public String getConfigEnvId() {
        // Reads from the config table, not app_state. It is distinct from getSettingsEnvId.
        return readConfigValue("ENV_ID");
    }

    // ==================== Settings Getters ====================

    public String getAuthKind() {
        return readAppStateString("common.login.authKind");
    }

    public String getSettingsEnvId() {
        return readAppStateString("common.settings.envId");
    }

    public String getSettingsTheme() {
        return readAppStateString("common.settings.theme");
    }

    public boolean isTokenLoading() {
        return readAppStateBoolean("common.login.isTokenLoading");
    }

    // ==================== Session Getters ====================

    public String getAuthToken() {
        return readAppStateString("common.login.token");
    }

    public String getLoginEmail() {
        return readAppStateString("common.login.email");
    }

    public long getSessionExp() {
        return readAppStateLong("common.login.sessionExp");
    }

    public String getPushToken() {
        return readAppStateString("common.pushNotifications.token");
    }

    // ==================== Utility Methods ====================

    public boolean isSessionValid() {
        long exp = getSessionExp();
        // sessionExp is compared in seconds. For example, exp 1700000000 stays valid until
        // currentTimeMillis reaches 1700000000000. A missing or unparsable value reads as 0, so
        // the session counts as expired.
        long now = System.currentTimeMillis() / 1000;
        return exp > now;
    }

    public boolean isExternalUser() {
        // getAuthKind never returns null here. An empty kind gives false, and the match ignores
        // case.
        return "teslaAuth".equalsIgnoreCase(getAuthKind());
    }

    public void logSessionState() {
        Log.d(TAG, "=== RangerOneSession State ===");
        Log.d(TAG, "  envId: " + getSettingsEnvId());
        Log.d(TAG, "  authKind: " + getAuthKind());
        Log.d(TAG, "  email: " + getLoginEmail());
        Log.d(TAG, "  sessionExp: " + getSessionExp());
        Log.d(TAG, "  isTokenLoading: " + isTokenLoading());
        Log.d(TAG, "  isSessionValid: " + isSessionValid());
        Log.d(TAG, "  isExternalUser: " + isExternalUser());
        // Logs only whether a token is present, not the token text.
        Log.d(TAG, "  hasToken: " + !getAuthToken().isEmpty());
        Log.d(TAG, "==============================");
    }

    /**
     * Setting db to null lets ensureDatabase reopen on the next read.
     */
    public void close() {
        if (db != null && db.isOpen()) {
            db.close();
            db = null;
        }
    }
}
