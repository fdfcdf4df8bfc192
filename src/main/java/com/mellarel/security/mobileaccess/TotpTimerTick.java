/*
 * Immutable value describing one timer tick: the time a password is computed for, how long until
 * the next tick, and the bounds of the period the tick covers. Equality and hashing use all four
 * fields.
 */
package com.mellarel.security.mobileaccess;

import java.util.Objects;

class TotpTimerTick {

    /**
     * Equals the current time, or the next period boundary when the tick skipped ahead.
     */
    private final long mReferenceTime;
    /**
     * Milliseconds from now until the period end; the timer source waits this long before the next
     * tick.
     */
    private final long mRemainder;
    /**
     * Either the true period start or, after a skip ahead, the current time.
     */
    private final long mTimePeriodStart;
    private final long mTimePeriodEnd;

    public TotpTimerTick(long referenceTime, long remainder, long timePeriodStart, long timePeriodEnd) {

        this.mReferenceTime = referenceTime;
        this.mRemainder = remainder;
        this.mTimePeriodStart = timePeriodStart;
        this.mTimePeriodEnd = timePeriodEnd;
    }

    public long getReferenceTime() {
        return mReferenceTime;
    }

    public long getRemainder() {
        return mRemainder;
    }

    public long getTimePeriodStart() {
        return mTimePeriodStart;
    }

    public long getTimePeriodEnd() {
        return mTimePeriodEnd;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TotpTimerTick that = (TotpTimerTick) o;
        return mReferenceTime == that.mReferenceTime && mRemainder == that.mRemainder && mTimePeriodStart == that.mTimePeriodStart && mTimePeriodEnd == that.mTimePeriodEnd;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mReferenceTime, mRemainder, mTimePeriodStart, mTimePeriodEnd);
    }

    @Override
    public String toString() {
        return "TotpTimerTick{" +
            "referenceTime=" + mReferenceTime +
            ", remainder=" + mRemainder +
            ", timePeriodStart=" + mTimePeriodStart +
            ", timePeriodEnd=" + mTimePeriodEnd +
            '}';
    }
}
