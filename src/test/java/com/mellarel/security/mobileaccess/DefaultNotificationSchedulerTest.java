/*
 * Checks that DefaultNotificationScheduler times each unlock request from the moment that request
 * was made, on a virtual clock. The test makes the Rx computation scheduler a TestScheduler. It
 * builds the scheduler with a proxied Environment that turns broadcast registrations into real
 * receivers on the Robolectric application context, and it records each callback's answer in
 * mAnswers in the order they arrive. Time moves only through wait(), which first advances the
 * virtual clock and then runs whatever the main looper has queued.
 */
package com.mellarel.security.mobileaccess;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.mellarel.rx.functions.Action2;
import com.mellarel.rx.plugins.RxJavaHooks;
import com.mellarel.rx.schedulers.TestScheduler;
import com.mellarel.rx.subscriptions.Subscriptions;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultNotificationSchedulerTest {
    /**
     * Virtual clock. It stands in for the computation scheduler only after the test installs the
     * hook, so nothing moves unless wait() advances it.
     */
    private final TestScheduler mTime = new TestScheduler();
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Answers in arrival order, each as the door label followed by the unlocked flag, so the
     * assertions also check the order.
     */
    private final List<String> mAnswers = new ArrayList<>();

    @After
    public void tearDown() {
        // Puts back the real Rx schedulers so later tests don't keep this test's virtual clock.
        RxJavaHooks.reset();
    }

    /** Only the broadcasts matter to the scheduler; they go through the application context. */
    @SuppressWarnings("unchecked")
    private Environment environment() {
        // Only addBroadcastReceiver is implemented. args[0] is the intent action to filter on and
        // args[1] is the callback that each matching broadcast is forwarded to.
        return (Environment) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Environment.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("addBroadcastReceiver")) {
                        final BroadcastReceiver receiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                ((Action2<Context, Intent>) args[1]).call(context, intent);
                            }
                        };
                        mContext.registerReceiver(receiver, new IntentFilter((String) args[0]), Context.RECEIVER_EXPORTED);
                        // The returned subscription is how the scheduler stops listening;
                        // unsubscribing unregisters the same receiver instance.
                        return Subscriptions.create(() -> mContext.unregisterReceiver(receiver));
                    }
                    // Every other Environment method answers false if it returns boolean, and null
                    // otherwise.
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    private void wait(int seconds) {
        mTime.advanceTimeBy(seconds, TimeUnit.SECONDS);
        // Advancing the clock can post work to the main thread, so the looper is drained
        // afterwards to let those callbacks run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachUnlockRequestWaitsItsOwnTenSecondsForTheUnlock() {
        // The hook must be set before the scheduler is built so that its timeouts land on mTime.
        RxJavaHooks.setOnComputationScheduler(scheduler -> mTime);
        final DefaultNotificationScheduler scheduler = new DefaultNotificationScheduler(mContext, environment(),
                reader -> new NotificationDetails("", android.R.drawable.ic_lock_lock, "Unlock", reader.getName(), null));

        scheduler.scheduleUnlockNotification(DefaultReader.ForNfc("a", "Front door", true), unlocked -> mAnswers.add("front " + unlocked));
        wait(5);
        // A second reader replaces the first request, which is answered "not unlocked".
        scheduler.scheduleUnlockNotification(DefaultReader.ForNfc("b", "Back door", true), unlocked -> mAnswers.add("back " + unlocked));
        assertEquals(List.of("front false"), mAnswers);

        // The first request's ten seconds end here; the second request still waits.
        wait(6);
        // Timing traced: the front request starts at 0 s and the back request at 5 s, so after the
        // 6-second wait the clock reads 11 s, while the back request's deadline is at 15 s.
        assertEquals(List.of("front false"), mAnswers);

        // ACTION_USER_PRESENT reaches the receiver registered through the proxy and answers the
        // pending back request with true.
        mContext.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("front false", "back true"), mAnswers);
    }
}
