/*
 * Defines scheduling: a Scheduler creates Workers that run Action0 tasks at once, after a delay,
 * or periodically. Each of these returns a Subscription that cancels the task.
 */
package com.mellarel.rx;

import com.mellarel.rx.functions.Action0;
import com.mellarel.rx.functions.Func1;
import com.mellarel.rx.internal.schedulers.SchedulePeriodicHelper;
import com.mellarel.rx.internal.schedulers.SchedulerWhen;

import java.util.concurrent.TimeUnit;

public abstract class Scheduler {
  /**
   * Gives wall-clock milliseconds; subclasses may override it.
   */
  public long now() {
    return System.currentTimeMillis();
  }

  public abstract Worker createWorker();

  public static abstract class Worker implements Subscription {
    public long now() {
      return System.currentTimeMillis();
    }

    public abstract Subscription schedule(Action0 action);

    public abstract Subscription schedule(Action0 action, long delayTime, TimeUnit unit);

    /**
     * Delegates to SchedulePeriodicHelper with this worker and a null last argument, so subclasses
     * implement only the two abstract schedule overloads.
     */
    public Subscription schedulePeriodically(Action0 action, long initialDelay, long period, TimeUnit unit) {
      return SchedulePeriodicHelper.schedulePeriodically(this, action, initialDelay, period, unit, null);
    }
  }

  @SuppressWarnings("unchecked")
  public <S extends Scheduler & Subscription> S when(Func1<Observable<Observable<Completable>>, Completable> combine) {
    return (S) new SchedulerWhen(combine, this);
  }
}
