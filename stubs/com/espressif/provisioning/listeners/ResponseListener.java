// Stand-in for the Espressif provisioning library's ResponseListener: the device's reply on an endpoint (stubs/, see README).
package com.espressif.provisioning.listeners;

public interface ResponseListener {
  void onSuccess(byte[] returnData);

  void onFailure(Exception e);
}
