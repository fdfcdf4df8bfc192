// Stand-in for Adyen 3DS2's DeviceParameterResult: a device parameter's value; only Success.StringValue (stubs/, see README).
package com.adyen.threeds2.internal.deviceinfo.parameter;

import java.util.Objects;

public abstract class DeviceParameterResult {
  DeviceParameterResult() {}

  public abstract static class Success extends DeviceParameterResult {
    Success() {}

    public static final class StringValue extends Success {
      private final String mValue;

      public StringValue(String value) {
        mValue = value;
      }

      public String getValue() {
        return mValue;
      }

      @Override public boolean equals(Object o) {
        return o instanceof StringValue && Objects.equals(mValue, ((StringValue) o).mValue);
      }

      @Override public int hashCode() { return Objects.hashCode(mValue); }

      @Override public String toString() { return "StringValue(" + mValue + ")"; }
    }
  }
}
