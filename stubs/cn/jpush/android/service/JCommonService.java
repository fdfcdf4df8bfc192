// Stand-in for the JPush Android SDK's JCommonService (not served): the SDK's core service, which the app subclasses and
// declares; nothing binds to it here (stubs/, see README).
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
