/*
 * Models reader connection failures as Error subclasses, each named by a fixed string tag from
 * stringValue, which toString also returns. Parceling writes that tag first, and ReaderUnavailable
 * and Unexpected then append their own fields after it. CREATOR reads the tag back, switches on it
 * to build the matching subclass, and reads any extra fields in the same order, so writer and
 * reader must stay in step whenever a subclass or field is added. A null or unrecognised tag makes
 * unparceling throw FatalError.
 */
package com.mellarel.security.mobileaccess;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Encapsulates the error values for reader connection failures.
 */
public abstract class ReaderConnectionError extends Error implements StringValueConvertible, Parcelable {
  /**
   * Constructors are package-private, so the concrete kinds are the nested subclasses; only
   * Unexpected passes a message or cause to Error.
   */
  ReaderConnectionError() {
  }

  ReaderConnectionError(String message) {
    super(message);
  }

  ReaderConnectionError(Throwable cause) {
    super(cause);
  }

  public static class Forbidden extends ReaderConnectionError {
    @Override
    public String stringValue() {
      return "forbidden";
    }
  }

  public static class ReaderUnavailable extends ReaderConnectionError {
    /**
     * Written to the parcel after the tag; a null written here comes back as "unknown".
     */
    public final String peripheralId;

    public ReaderUnavailable(String peripheralId) {
      this.peripheralId = peripheralId;
    }

    @Override
    public String stringValue() {
      return "readerUnavailable";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The superclass call must come first because CREATOR consumes the tag before it reads the
      // peripheral id.
      super.writeToParcel(dest, flags);
      dest.writeString(peripheralId);
    }
  }

  public static class InvalidatedCredential extends ReaderConnectionError {
    @Override
    public String stringValue() {
      return "invalidatedCredential";
    }
  }

  public static class TransactionInProgress extends ReaderConnectionError {
    @Override
    public String stringValue() {
      return "transactionInProgress";
    }
  }

  public static class ActivityNotPresent extends ReaderConnectionError {
    @Override
    public String stringValue() {
      return "activityNotPresent";
    }
  }

  public static class BluetoothDisabled extends ReaderConnectionError {
    @Override
    public String stringValue() {
      return "bluetoothDisabled";
    }
  }

  public static class UserCancelled extends ReaderConnectionError {
    @Override
    public String stringValue() {
      return "userCancelled";
    }
  }

  public static class RemoteClose extends ReaderConnectionError {
    @Override
    public String stringValue() {
      return "remoteClose";
    }
  }

  public static class DeviceSecondFactorRequired extends ReaderConnectionError {
    @Override
    public String stringValue() {
      return "deviceSecondFactorRequired";
    }
  }

  public static class SecondFactorRequired extends ReaderConnectionError {
    @Override
    public String stringValue() {
      return "secondFactorRequired";
    }
  }

  public static class UnlockRequired extends ReaderConnectionError {
    @Override
    public String stringValue() {
      return "unlockRequired";
    }
  }

  public static class SecondFactorLockedOut extends ReaderConnectionError {
    @Override
    public String stringValue() {
      return "secondFactorLockedOut";
    }
  }

  public static class Unexpected extends ReaderConnectionError {
    /**
     * Error's cause constructor also sets the message from the cause's toString when the cause is
     * non-null, which decides the unparceling branch below.
     */
    public Unexpected(Throwable cause) {
      super(cause);
    }

    public Unexpected(String message) {
      super(message);
    }

    @Override
    public String stringValue() {
      return "unexpected";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      // Writes the message and then the cause, the order in which the "unexpected" branch of
      // CREATOR reads them.
      dest.writeString(getMessage());
      if (getCause() != this) {
        dest.writeSerializable(getCause());
      }
    }
  }

  @Override
  public String toString() {
    return stringValue();
  }

  ////////////////////////////////////////////////////////////////////////////////////
  // Parcelable methods
  ////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Subclasses without extra fields rely on this alone, and the tag string must match a case in
    // CREATOR or the round trip fails.
    dest.writeString(stringValue());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Rebuilds an error from a parcel by dispatching on the leading tag; tags that need no extra
   * data yield fresh instances with no message or cause.
   */
  public static final Parcelable.Creator<ReaderConnectionError> CREATOR =
    new Parcelable.Creator<ReaderConnectionError>() {
      @Override
      public ReaderConnectionError createFromParcel(Parcel source) {
        String stringValue = source.readString();
        if (stringValue == null) {
          throw new FatalError("Null stringValue unparceling ReaderConnectionError");
        }

        switch (stringValue) {
          case "activityNotPresent":
            return new ActivityNotPresent();
          case "bluetoothDisabled":
            return new BluetoothDisabled();
          case "deviceSecondFactorRequired":
            return new DeviceSecondFactorRequired();
          case "forbidden":
            return new Forbidden();
          case "invalidatedCredential":
            return new InvalidatedCredential();
          case "readerUnavailable":
            String peripheralId = source.readString();
            // A missing peripheral id is replaced with "unknown", so the field is never null after
            // unparceling.
            if (peripheralId == null) {
              peripheralId = "unknown";
            }
            return new ReaderUnavailable(peripheralId);
          case "remoteClose":
            return new RemoteClose();
          case "secondFactorRequired":
            return new SecondFactorRequired();
          case "secondFactorLockedOut":
            return new SecondFactorLockedOut();
          case "transactionInProgress":
            return new TransactionInProgress();
          case "unexpected":
            String message = source.readString();
            Throwable cause = (Throwable) source.readSerializable();
            // A non-null message wins, so the cause read above is not attached in that case;
            // because the cause constructor sets a message, an error built from a cause comes back
            // holding only its text. With neither, the message defaults to "unexpected".
            if (message != null) {
              return new Unexpected(message);
            } else if (cause != null) {
              return new Unexpected(cause);
            } else {
              return new Unexpected("unexpected");
            }
          case "unlockRequired":
            return new UnlockRequired();
          case "userCancelled":
            return new UserCancelled();
          // Any tag without a case here, including one returned by a newly added subclass, fails
          // hard instead of producing a default error.
          default:
            throw new FatalError("Unhandled stringValue unparceling ReaderConnectionError: "
              + stringValue);
        }
      }

      @Override
      public ReaderConnectionError[] newArray(int size) {
        return new ReaderConnectionError[size];
      }
    };
}
