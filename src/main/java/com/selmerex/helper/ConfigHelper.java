package com.selmerex.helper;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;

public class ConfigHelper {

    /**
     * Map of developer mode environment values
     */
    private static HashMap<String, String> devModeEnvMap = new HashMap<>();

    /**
     * Gets the device manufacturer and model
     *
     * @return String
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Case-insensitive check that avoids repeating the brand, e.g. manufacturer "samsung" with
        // model "Samsung X" gives "Samsung X", while model "SM-G" gives "Samsung SM-G".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s) {
        // Null or empty input yields an empty string rather than throwing.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
    }

    /*------------------------------------------------------------------------- Developer Mode Support */

    /**
     * sets map of the developer mode environment values
     *
     * @param map map of the values
     */
    public static void setDevModeEnvData(HashMap<String, String> map) {
        // Keeps the caller's map by reference; null is accepted and later reads then return "".
        devModeEnvMap = map;
    }

    /**
     * gets the a value from the map by the key
     *
     * @param key string indicating the key of the value in the map
     * @return val string
     */
    public static String getDevModeEnvData(String key) {
        // A null or empty map gives "", but a key absent from a non-empty map gives null.
        if (devModeEnvMap != null && !devModeEnvMap.isEmpty()) {
            return devModeEnvMap.get(key);
        } else {
            return "";
        }
    }

    /*------------------------------------------------------------------------- Private Methods */

    /**
     * Handle development client ID manipulation.
     *
     * @param clientId to handle
     * @return client ID
     */
    private static String devModeClientId(String clientId) {
    return clientId;
  }

    public static void logException(Exception exception, String method, String file) {
        Log.e("ConfigHelper logException: ", exception.toString());
    }
}
