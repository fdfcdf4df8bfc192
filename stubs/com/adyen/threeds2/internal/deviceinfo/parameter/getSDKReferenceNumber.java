// Stand-in for an Adyen 3DS2 internal (obfuscated name): a device parameter whose subclass supplies getDeviceData() (stubs/, see README).
package com.adyen.threeds2.internal.deviceinfo.parameter;

public abstract class getSDKReferenceNumber {
  public getSDKReferenceNumber() {}

  public abstract DeviceParameterResult getDeviceData();
}
