// Stand-in for the JPush Android SDK's JPushInterface (not served): init gives the device a registration id, kept in
// SharedPreferences, and delivers it to the app's JPushMessageReceiver as the SDK's push channel would; custom messages
// reach the receiver as the same broadcast with EXTRA_MESSAGE (stubs/, see README).
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import java.util.UUID;

public final class JPushInterface {
  /** The broadcast that carries the SDK's callbacks to the app's JPushMessageReceiver. */
  public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
  public static final String EXTRA_REGISTRATION_ID = "registrationId";
  public static final String EXTRA_MESSAGE = "message";

  private static final String PREFS = "jpush_standin";
  private static final String KEY_REGISTRATION_ID = "registration_id";
  private static volatile boolean sDebug;

  private JPushInterface() {}

  public static void setDebugMode(boolean debug) {
    sDebug = debug;
  }

  public static void init(Context context) {
    SharedPreferences prefs = prefs(context);
    String id = prefs.getString(KEY_REGISTRATION_ID, null);
    if (id == null) {
      id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
      prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
    }
    if (sDebug) Log.d("JPushInterface", "registered " + id);
    Intent intent = new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName());
    intent.putExtra(EXTRA_REGISTRATION_ID, id);
    context.sendBroadcast(intent);
  }

  /** The registration id, or "" before init has registered the device. */
  public static String getRegistrationID(Context context) {
    return prefs(context).getString(KEY_REGISTRATION_ID, "");
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
