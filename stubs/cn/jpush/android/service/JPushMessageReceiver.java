// Stand-in for the JPush Android SDK's JPushMessageReceiver (not served): turns the SDK's broadcast (see JPushInterface)
// into onRegister and onMessage callbacks (stubs/, see README).
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushInterface;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String registrationId = intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID);
    if (registrationId != null) onRegister(context, registrationId);
    String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
    if (message != null) {
      CustomMessage customMessage = new CustomMessage();
      customMessage.message = message;
      onMessage(context, customMessage);
    }
  }

  public void onRegister(Context context, String registrationId) {}

  public void onMessage(Context context, CustomMessage customMessage) {}
}
