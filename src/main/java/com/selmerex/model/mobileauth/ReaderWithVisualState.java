/*
 * Pairs a reader's attributes with the visual state shown for it, and maps the reader's distance
 * band to an integer for ranking. As a Parcelable, writeToParcel writes the reader and then the
 * state's ordinal, using -1 for null. The Parcel constructor and readFromParcel read those two
 * values back in the same order.
 */
package com.selmerex.model.mobileauth;

import android.os.Parcel;
import android.os.Parcelable;

import com.mellarel.security.mobileaccess.ReaderAttributes;
import com.selmerex.enums.ReaderVisualStateType;

public class ReaderWithVisualState implements Parcelable {

  /*------------------------------------------------------------------------- Data Members */

  public ReaderAttributes reader;
  public ReaderVisualStateType visualState;

  /*------------------------------------------------------------------------- Public Methods */

  /**
   * Gets distance
   * @return int
   */
  public int getDistance() {
    int distance = 0;
    // NEAR, MEDIUM and FAR become 0, 1 and 2. Any other distance gives Integer.MAX_VALUE, so such
    // readers rank after far ones.
    switch (reader.getReaderDistance()) {
      case NEAR:
        distance = 0;
        break;
      case MEDIUM:
        distance = 1;
        break;
      case FAR:
        distance = 2;
        break;
      default:
        distance = Integer.MAX_VALUE;
    }
    return distance;
  }

  /*------------------------------------------------------------------------- Life Cycle */

  public ReaderWithVisualState(ReaderAttributes reader, ReaderVisualStateType visualState) {
    this.reader = reader;
    this.visualState = visualState;
  }

  /*------------------------------------------------------------------------- Parcelable Implementation */

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.reader, flags);
    // A null state is stored as -1, which no ordinal can equal.
    dest.writeInt(this.visualState == null ? -1 : this.visualState.ordinal());
  }

  public void readFromParcel(Parcel source) {
    this.reader = source.readParcelable(ReaderAttributes.class.getClassLoader());
    int tmpVisualState = source.readInt();
    // This indexes values() by the stored ordinal, so the enum's order must match the order used
    // when the parcel was written.
    this.visualState = tmpVisualState == -1 ? null : ReaderVisualStateType.values()[tmpVisualState];
  }

  protected ReaderWithVisualState(Parcel in) {
    this.reader = in.readParcelable(ReaderAttributes.class.getClassLoader());
    int tmpVisualState = in.readInt();
    this.visualState = tmpVisualState == -1 ? null : ReaderVisualStateType.values()[tmpVisualState];
  }

  public static final Parcelable.Creator<ReaderWithVisualState> CREATOR = new Parcelable.Creator<ReaderWithVisualState>() {
    @Override
    public ReaderWithVisualState createFromParcel(Parcel source) {
      return new ReaderWithVisualState(source);
    }

    @Override
    public ReaderWithVisualState[] newArray(int size) {
      return new ReaderWithVisualState[size];
    }
  };
}
