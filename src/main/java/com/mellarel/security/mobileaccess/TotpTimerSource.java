/*
 * Emits a tick at each boundary of a fixed time period, so a time-based one-time password can be
 * recomputed when its period rolls over. Subscribing computes the current tick from the
 * scheduler's clock, emits it at once, then schedules the next computation after the tick's
 * remainder, repeating until the subscriber unsubscribes. A serial subscription holds the latest
 * scheduled worker, so unsubscribing reaches the pending reschedule. The same period arithmetic
 * also answers one-off queries through getCurrentTimeInfo.
 */
package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;
import com.mellarel.rx.Scheduler;
import com.mellarel.rx.Subscriber;
import com.mellarel.rx.subscriptions.SerialSubscription;

import java.util.concurrent.TimeUnit;

/**
 * Class used for generating a timer which is used to calculate a time-based one time password.
 */
class TotpTimerSource extends Observable<TotpTimerTick> {

    /**
     * The period shares a unit with scheduler.now(), and that unit is taken as milliseconds
     * because the remainder is scheduled in milliseconds. A zero period would divide by zero.
     */
    public static TotpTimerSource create(final long period, final Scheduler scheduler) {

        return new TotpTimerSource(period, scheduler, new OnSubscribe<TotpTimerTick>() {

            void nextTick(final SerialSubscription subscription, final Subscriber<? super TotpTimerTick> subscriber) {

                // Ends the chain once the subscriber has unsubscribed, so no further tick is
                // emitted or scheduled.
                if (subscription.isUnsubscribed()) {
                    return;
                }

                final TotpTimerTick tick = getCurrentTimeInfo(scheduler.now(), period);
                subscriber.onNext(tick);

                final Scheduler.Worker worker = scheduler.createWorker();
                // Storing each new worker in the serial subscription lets one unsubscribe reach
                // whichever reschedule is currently pending.
                subscription.set(worker);
                // Waiting for the remainder wakes at the next period boundary, or at the one after
                // when the remainder was extended.
                worker.schedule(
                    () -> nextTick(subscription, subscriber),
                    tick.getRemainder(),
                    TimeUnit.MILLISECONDS);
            }

            @Override
            public void call(Subscriber<? super TotpTimerTick> subscriber) {

                SerialSubscription subscription = new SerialSubscription();
                // The first tick is emitted synchronously, before the subscription is attached to
                // the subscriber.
                nextTick(subscription, subscriber);
                subscriber.add(subscription);
            }
        });
    }

    private final long mPeriod;
    private final Scheduler mScheduler;

    /**
     * Period and scheduler are kept only for getCurrentTimeInfo; the ticking itself comes from
     * onSubscribe.
     */
    protected TotpTimerSource(long period, Scheduler scheduler, OnSubscribe<TotpTimerTick> onSubscribe) {
        super(onSubscribe);
        this.mPeriod = period;
        this.mScheduler = scheduler;
    }

    public TotpTimerTick getCurrentTimeInfo() {

        return getCurrentTimeInfo(mScheduler.now(), mPeriod);
    }

    private static TotpTimerTick getCurrentTimeInfo(long referenceTime, long period) {

        // Example with period 30000 and time 65950: count 2, start 60000, end 90000, remainder
        // 24050.
        long periodCount = referenceTime / period;
        long periodStart = (periodCount) * period;
        long periodEnd = periodStart + period;
        long remainder = periodEnd - referenceTime;
        long tickReferenceTime;

        // If there are less than 100ms left in this time period, then just go straight to the next one.
        // The tick then covers the time from now until the end of the next period.
        if (remainder < 100) {
            // Example with period 30000 and time 89950: remainder 50 is under 100, so end becomes
            // 120000, remainder 30050, reference time 90000 and start 89950. The password then
            // belongs to the next period.
            periodEnd = (periodCount + 2) * period;
            remainder += period;
            tickReferenceTime = (periodCount + 1) * period;
            periodStart = referenceTime;
        } else {
            tickReferenceTime = referenceTime;
        }

        return new TotpTimerTick(tickReferenceTime, remainder, periodStart, periodEnd);
    }

}
