/*
 * Brings MainActivity forward when the sub-app action arrives; other actions are ignored.
 */
package com.ixvivik.one;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MainAppReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.selmeRex.ACTION_FROM_SUBAPP".equals(action)) {
      Intent mainIntent = new Intent(context, com.ixvivik.one.MainActivity.class);
      // A receiver's context needs NEW_TASK to start an activity; CLEAR_TOP finishes activities
      // stacked above an existing MainActivity.
      mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(mainIntent);
    }
  }
}
