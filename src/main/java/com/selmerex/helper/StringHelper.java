package com.selmerex.helper;

import android.content.Context;

import com.selmerex.App;

public class StringHelper {

    /*------------------------------------------------------------------------- String Helpers */

    /**
     * Gets string by resource ID
     * @param id int representing the String ID
     * @return string
     */
    public static String getString(int id) {
        // Returns "" when no app context exists yet or the lookup throws, such as for an unknown
        // resource ID.
        try {
            Context context = App.getAppContext();
            if (context != null) {
                return context.getString(id);
            }
        } catch (Exception exception) {
            ConfigHelper.logException(exception, "StringHelper:getString", "GetString on App context failure");
        }
        return "";
    }
}
