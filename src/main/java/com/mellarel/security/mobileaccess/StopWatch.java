/*
 * Measures elapsed wall-clock milliseconds from construction or start until finish, using a start
 * time of 0 to mean not running; finish returns the elapsed time and resets to that state.
 */
package com.mellarel.security.mobileaccess;

class StopWatch {
    private long startTime;

    /**
     * Start the timer immediately.
     */
    StopWatch() {
        this(true);
    }

    /**
     * @param start start the timer.
     */
    StopWatch(boolean start) {
        if (start) {
            startTime = System.currentTimeMillis();
        } else {
            startTime = 0;
        }
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public boolean isRunning() {
        return startTime != 0;
    }

    public long finish() {
        long result = System.currentTimeMillis() - startTime;
        startTime = 0;
        return result;
    }
}
