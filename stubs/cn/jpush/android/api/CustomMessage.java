// Stand-in for the JPush Android SDK's CustomMessage (not served): the message body of a custom (data) message
// (stubs/, see README).
package cn.jpush.android.api;

public class CustomMessage {
  public String message;
}
