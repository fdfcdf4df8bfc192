/*
 * Stores ASM registrations and per-caller registration counts in one JSON file in the app's
 * no-backup files directory. Registrations are nested as callerAppId → aaid → appId → array of
 * {keyID, keyHandle}. Count entries sit at the root under "RegistrationCount-" plus the caller ID.
 * Every public method runs on a worker thread, reads the whole file, changes the tree in memory
 * and writes the whole file back. A missing or unparsable file reads as an empty object, so the
 * next write replaces its contents.
 */
package com.mellarel.security.fidoauthenticators;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link FidoASMPersistence} which persists the support JSON structure
 * in a JSON file.
 */
class JSONFileFidoASMPersistence implements FidoASMPersistence {

    private static final Logger LOG = LoggerFactory.getLogger(JSONFileFidoASMPersistence.class);
    /**
     * Counts share the root object with caller nodes, and their key is this prefix plus the caller
     * app ID.
     */
    private static final String REGISTRATION_COUNT_PREFIX            = "RegistrationCount-";

    /**
     * Returns one FidoASMPersistenceAppRegistration per app ID stored under the given caller and
     * aaid. A missing caller or aaid node gives an empty array.
     */
    @Override
    public FidoASMPersistenceAppRegistration[] getRegistrations(Context context, String callerAppId, String aaid) {
        Utils.verifyWorkerThread();

        try {
            final Map<String, List<FidoASMPersistenceKeyHandle>> appIdToRegistrations = new HashMap<>();
            JSONObject jsonObject = readFile(context);
            JSONObject callerRegistrationsJson = jsonObject.optJSONObject(callerAppId);
            if (callerRegistrationsJson == null) {
                return new FidoASMPersistenceAppRegistration[0];
            }
            final JSONObject aaidJson = callerRegistrationsJson.optJSONObject(aaid);
            if (aaidJson == null) {
                return new FidoASMPersistenceAppRegistration[0];
            }
            // Every key under the aaid node is read as an app ID whose value must be an array of
            // objects with string keyID and keyHandle. Any other shape throws JSONException, and
            // the whole call then returns an empty array.
            final Iterator<String> appersonaIds = aaidJson.keys();
            while (appersonaIds.hasNext()) {
                final String appersonaId = appersonaIds.next();
                final JSONArray jsonArray = aaidJson.getJSONArray(appersonaId);
                final List<FidoASMPersistenceKeyHandle> registrations = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject registrationJson = jsonArray.getJSONObject(i);
                    final String kid = registrationJson.getString("keyID");
                    final String keyHandle = registrationJson.getString("keyHandle");
                    registrations.add(new FidoASMPersistenceKeyHandle(kid, keyHandle));
                }

                appIdToRegistrations.put(appersonaId, registrations);
            }

            // Convert map into expected return format
            final FidoASMPersistenceAppRegistration appIds[] = new FidoASMPersistenceAppRegistration[appIdToRegistrations.size()];
            int j = 0;
            for (Map.Entry<String, List<FidoASMPersistenceKeyHandle>> appIdRegistrations : appIdToRegistrations.entrySet()) {
                final FidoASMPersistenceKeyHandle[] registrations = new FidoASMPersistenceKeyHandle[appIdRegistrations.getValue().size()];
                appIdRegistrations.getValue().toArray(registrations);
                appIds[j++] = new FidoASMPersistenceAppRegistration(appIdRegistrations.getKey(), registrations);
            }
            return appIds;
        } catch (JSONException e) {
            // JSON errors are only logged at info level and reported as "no registrations".
            LOG.info("getRegistrations encountered JSONException: {}", e.getMessage());
            return new FidoASMPersistenceAppRegistration[0];
        }
    }

    /**
     * Appends a {keyID, keyHandle} entry, creating any missing caller, aaid or appId level first.
     * Nothing is deduplicated, so adding the same keyId twice stores two entries.
     */
    @Override
    public void addRegistration(Context context, String callerAppId, String aaid, String appId, String keyId, String keyHandle) {
        Utils.verifyWorkerThread();
        try {
            JSONObject jsonObject = readFile(context);

            JSONObject callerRegistrationsJson = jsonObject.optJSONObject(callerAppId);
            if (callerRegistrationsJson == null) {
                callerRegistrationsJson = new JSONObject();
            }

            JSONObject aaidJson = callerRegistrationsJson.optJSONObject(aaid);
            if (aaidJson == null) {
                aaidJson = new JSONObject();
            }

            JSONArray appIdRegistrations = aaidJson.optJSONArray(appId);
            if (appIdRegistrations == null) {
                appIdRegistrations = new JSONArray();
            }

            JSONObject keyIdAndHandle = new JSONObject();
            keyIdAndHandle.put("keyID", keyId);
            keyIdAndHandle.put("keyHandle", keyHandle);

            appIdRegistrations.put(keyIdAndHandle);

            // Each level is put back into its parent so that newly created nodes get attached;
            // existing nodes are simply re-put.
            aaidJson.put(appId, appIdRegistrations);
            callerRegistrationsJson.put(aaid, aaidJson);
            jsonObject.put(callerAppId, callerRegistrationsJson);

            writeFile(context, jsonObject);
        } catch (JSONException e) {
            // If a JSONException occurs, nothing is written and the file keeps its previous
            // contents.
            LOG.error("addRegistration encountered JSONException, resetting registrations: ", e);
        }
    }

    /**
     * Deletes a registration from the JSON file storage.
     *
     * @param context     The context.
     * @param callerAppId The calling application's ID.
     * @param appId       The FIDO app ID. If empty, removes all registrations for the AAID.
     * @param aaid        The AAID. Can't be left null.
     * @param keyId       The ID of the key. Can't be left null.
     */
    @Override
    public void deleteRegistration(Context context, String callerAppId, String aaid, String appId, String keyId) {
        Utils.verifyWorkerThread();

        try {
            JSONObject jsonObject = readFile(context);

            JSONObject callerRegistrationsJson = jsonObject.optJSONObject(callerAppId);
            if (callerRegistrationsJson == null) {
                return;
            }

            JSONObject aaidJson = callerRegistrationsJson.optJSONObject(aaid);
            if (aaidJson == null) {
                return;
            }

            // An empty appId removes the whole aaid node, whatever keyId is. In this branch the
            // caller node is kept even if it becomes empty.
            if (appId.isEmpty()) {
                // Remove all
                LOG.info("Removing all registrations for aaid{}", aaid);
                callerRegistrationsJson.remove(aaid);

                jsonObject.put(callerAppId, callerRegistrationsJson);
            } else {
                JSONArray appIdRegistrations = aaidJson.optJSONArray(appId);
                if (appIdRegistrations == null) {
                    return;
                }

                // Will eventually leak empty appIds if not removed before method end
                for (int i = 0; i < appIdRegistrations.length(); i++) {
                    final JSONObject keyIdObject = appIdRegistrations.optJSONObject(i);
                    if (keyIdObject == null) {
                        LOG.error("appIdRegistrations should contain jsonObjects but it somehow contains something else");
                        continue;
                    }
                    if (keyIdObject.optString("keyID", "").equals(keyId)) {
                        appIdRegistrations.remove(i);
                        break;
                    }
                }

                // Empty nodes are pruned from the bottom up. For example, deleting the only key
                // under the only appId of the only aaid removes the caller node too.
                if (appIdRegistrations.length() == 0) {
                    aaidJson.remove(appId);
                } else {
                    aaidJson.put(appId, appIdRegistrations);
                }
                if (aaidJson.length() == 0) {
                    callerRegistrationsJson.remove(aaid);
                } else {
                    callerRegistrationsJson.put(aaid, aaidJson);
                }

                if (callerRegistrationsJson.length() == 0) {
                    jsonObject.remove(callerAppId);
                } else {
                    jsonObject.put(callerAppId, callerRegistrationsJson);
                }
            }

            // The file is rewritten only when a matching path exists; the early returns above
            // leave it untouched.
            writeFile(context, jsonObject);
        } catch (JSONException e) {
            LOG.error("addRegistration encountered JSONException, resetting registrations", e);
        }
    }

    /**
     * Replaces the key handle stored for a key in the JSON file storage.
     *
     * @param context      The context.
     * @param callerAppId  The calling application's ID.
     * @param aaid         The AAID.
     * @param appId        The FIDO app ID.
     * @param keyId        The ID of the key.
     * @param newKeyHandle The key handle to store for the key.
     */
    @Override
    public void updateKeyHandle(Context context, String callerAppId, String aaid, String appId, String keyId, String newKeyHandle) {
        // Missing caller, aaid or appId nodes are logged and nothing is written.
        Utils.verifyWorkerThread();

        try {
            JSONObject jsonObject = readFile(context);
            JSONObject callerRegistrationsJson = jsonObject.optJSONObject(callerAppId);
            if (callerRegistrationsJson == null) {
                LOG.error("Failed to find caller ID node when updating key handle!");
                return;
            }

            JSONObject aaidJson = callerRegistrationsJson.optJSONObject(aaid);
            if (aaidJson == null) {
                LOG.error("Failed to find aaid node when updating key handle!");
                return;
            }

            JSONArray appIdRegistrations = aaidJson.optJSONArray(appId);
            if (appIdRegistrations == null) {
                LOG.error("Failed to find app ID node when updating key handle!");
                return;
            }

            final JSONObject newKeyIdAndHandle = new JSONObject();
            newKeyIdAndHandle.put("keyID", keyId);
            newKeyIdAndHandle.put("keyHandle", newKeyHandle);

            // The matching entry is removed and its replacement appended, so it moves to the end.
            // For example, updating A in [A, B, C] gives [B, C, A']. With no match the array is
            // unchanged, but the file is still rewritten.
            for (int i = 0; i < appIdRegistrations.length(); i++) {
                JSONObject keyIdAndExistingHandle = appIdRegistrations.optJSONObject(i);
                if (keyIdAndExistingHandle == null) {
                    LOG.error("appIdRegistrations should contain jsonObjects but it somehow contains something else");
                    continue;
                }
                if (keyIdAndExistingHandle.optString("keyID", "").equals(keyId)) {
                    appIdRegistrations.remove(i);
                    appIdRegistrations.put(newKeyIdAndHandle);
                    break;
                }
            }

            aaidJson.put(appId, appIdRegistrations);
            callerRegistrationsJson.put(aaid, aaidJson);
            jsonObject.put(callerAppId, callerRegistrationsJson);

            writeFile(context, jsonObject);
        } catch (JSONException e) {
            LOG.debug("updateKeyHandle encountered exception: {}", e.getMessage());
        }
    }

    /**
     * Returns the registration count. Returns "1" if no count has been stored yet.
     */
    @Override
    public String getRegistrationCount(Context context, String callerAppId) {
        Utils.verifyWorkerThread();
        // Counts are stored as strings; a caller with no stored count gets "1".
        return readFile(context).optString(REGISTRATION_COUNT_PREFIX + callerAppId, "1");
    }

    /**
     * Sets the registration count
     */
    @Override
    public void setRegistrationCount(Context context, String callerAppId, String count) {
        Utils.verifyWorkerThread();
        // readFile throws no JSONException, so only the put and the write sit inside the try
        // block.
        final JSONObject jsonObject = readFile(context);
        try {
            jsonObject.put(REGISTRATION_COUNT_PREFIX + callerAppId, count);
            writeFile(context, jsonObject);
        } catch (JSONException e) {
            LOG.debug("setRegistrationCount encountered error", e);
        }
    }

    /**
     * Rebuilds the text line by line and appends '\n' after every line, including the last. Line
     * endings therefore come back normalised, which does not change the parsed JSON.
     */
    private static String readFileAsString(String filePath) throws IOException {
        Utils.verifyWorkerThread();
        StringBuilder fileData = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                fileData.append(line).append('\n');
            }
        }
        return fileData.toString();
    }

    /**
     * A read failure, such as a missing file, and a parse failure both return an empty object.
     * After a parse failure, the next write therefore drops all earlier registrations and counts.
     */
    static private JSONObject readFile(Context context) {
        Utils.verifyWorkerThread();
        File file = new File(context.getNoBackupFilesDir(), "com.mellarel.fido.asm.json");
        try {
            String data = readFileAsString(file.getPath());
            return new JSONObject(data);
        } catch (IOException e) {
            LOG.debug("asm json file doesn't exist, returning default value");
            return new JSONObject();
        } catch (JSONException e) {
            LOG.error("Can't parse asm json file! RESETTING CREDENTIALS", e);
            return new JSONObject();
        }
    }

    /**
     * FileWriter truncates the file and the whole tree is written again. An IOException is only
     * logged, so callers cannot tell that the write failed.
     */
    static private void writeFile(final Context context, JSONObject jsonObject) {
        Utils.verifyWorkerThread();
        File file = new File(context.getNoBackupFilesDir(), "com.mellarel.fido.asm.json");
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            bw.write(jsonObject.toString());
        } catch (IOException e) {
            LOG.error("can't write to asm json file", e);
        }
    }
}
