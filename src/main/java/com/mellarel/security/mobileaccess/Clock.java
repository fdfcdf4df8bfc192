package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Scheduler;
import com.mellarel.rx.functions.Func1;

// Lets the schedulers in use be wrapped by a replaceable function.
class Clock {
    /**
     * The default is the identity function. wrap() calls made after setWrapper use the new
     * function; schedulers already wrapped are unaffected.
     */
    static Func1<Scheduler, Scheduler> sWrapper = (scheduler) -> { return scheduler; };
    public static void setWrapper(Func1<Scheduler, Scheduler> wrapper) { sWrapper = wrapper; }

    static Scheduler wrap(final Scheduler scheduler) {
        return sWrapper.call(scheduler);
    }
}
