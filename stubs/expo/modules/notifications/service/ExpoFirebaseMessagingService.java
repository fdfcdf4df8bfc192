// Stand-in for expo-notifications' ExpoFirebaseMessagingService: the FCM service base; it keeps each message handed to it
// (stubs/, see README). Needs FirebaseMessagingService and RemoteMessage (the Firebase AAR or a stand-in).
package expo.modules.notifications.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import java.util.ArrayList;
import java.util.List;

public class ExpoFirebaseMessagingService extends FirebaseMessagingService {
  private static final List<RemoteMessage> sReceived = new ArrayList<>();

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    synchronized (sReceived) {
      sReceived.add(remoteMessage);
    }
  }

  /** The messages that reached this base class, oldest first. */
  public static List<RemoteMessage> getReceivedMessages() {
    synchronized (sReceived) {
      return new ArrayList<>(sReceived);
    }
  }
}
