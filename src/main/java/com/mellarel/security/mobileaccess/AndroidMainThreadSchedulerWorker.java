package com.mellarel.security.mobileaccess;

import android.os.Handler;
import android.os.Message;

import com.mellarel.rx.Scheduler;
import com.mellarel.rx.Subscription;
import com.mellarel.rx.exceptions.OnErrorNotImplementedException;
import com.mellarel.rx.functions.Action0;
import com.mellarel.rx.subscriptions.Subscriptions;

import java.util.concurrent.TimeUnit;

class AndroidMainThreadSchedulerWorker extends Scheduler.Worker {

    private final Handler mHandler;
    private volatile boolean mIsUnsubscribed = false;

    AndroidMainThreadSchedulerWorker(Handler handler) {
        mHandler = handler;
    }

    @Override public Subscription schedule(final Action0 action) {
        return schedule(action, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public Subscription schedule(final Action0 action, long delayTime, TimeUnit unit) {
        // After unsubscribe this returns an already-unsubscribed subscription and posts nothing.
        if (mIsUnsubscribed) {
            return Subscriptions.unsubscribed();
        }

        ScheduledAction scheduledAction = new ScheduledAction(action, mHandler);

        Message message = Message.obtain(mHandler, scheduledAction);
        message.obj = this; // Used as token for batch unschedule.
        // The delay is converted to milliseconds. A zero delay still queues the action behind
        // messages that are already pending.
        mHandler.sendMessageDelayed(message, unit.toMillis(delayTime));

        // unsubscribe() may have cleared this worker's messages before this one was queued. The
        // recheck removes the late message so it cannot run.
        if (mIsUnsubscribed) {
            mHandler.removeCallbacks(scheduledAction);
            return Subscriptions.unsubscribed();
        }

        return scheduledAction;
    }

    @Override public void unsubscribe() {
        mIsUnsubscribed = true;

        // Remove all runnables and messages posted with this worker.
        mHandler.removeCallbacksAndMessages(this);
    }

    @Override public boolean isUnsubscribed() {
        return mIsUnsubscribed;
    }

    static class ScheduledAction implements Subscription, Runnable {

        private final Action0 mAction;
        private final Handler mHandler;
        private volatile boolean mIsUnsubscribed = false;

        ScheduledAction(Action0 action, Handler handler) {
            mAction = action;
            mHandler = handler;
        }

        /**
         * Errors never propagate out of the handler callback. They are wrapped in
         * IllegalStateException and passed to the thread's uncaught handler, and dropped if no
         * handler is set.
         */
        @Override public void run() {
            try {
                mAction.call();
            } catch (Throwable e) {
                RuntimeException _e;
                if (e instanceof OnErrorNotImplementedException) {
                    _e = new IllegalStateException("Exception thrown on Scheduler.Worker thread. Add `onError` handling.", e);
                } else {
                    _e = new IllegalStateException("Fatal Exception thrown on Scheduler.Worker thread.", e);
                }
                Thread thread = Thread.currentThread();
                Thread.UncaughtExceptionHandler handler = thread.getUncaughtExceptionHandler();
                if (handler != null) {
                    handler.uncaughtException(thread, _e);
                }
            }
        }

        /**
         * This removes only this action's pending run. An action that is already running is not
         * interrupted.
         */
        @Override public void unsubscribe() {
            mIsUnsubscribed = true;
            mHandler.removeCallbacks(this);
        }

        @Override public boolean isUnsubscribed() {
            return mIsUnsubscribed;
        }
    }
}
