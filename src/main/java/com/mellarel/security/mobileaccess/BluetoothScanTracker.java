/*
 * Counts the BLE scans started within the last 30 seconds using a queue of timestamps. Expired
 * entries are removed only when a new scan is recorded, so the count can still include expired
 * scans until the next call.
 */
package com.mellarel.security.mobileaccess;

import java.util.ArrayDeque;
import java.util.Deque;

public class BluetoothScanTracker
{
    // Length of the window over which recent scans are counted
    private static final long WINDOW_DURATION_MS = 30 * 1000;

    private final Deque<Long> scanTimestamps = new ArrayDeque<>();

    public void onBluetoothScanTriggered()
    {
        onBluetoothScanTriggered(System.currentTimeMillis());
    }

    public void onBluetoothScanTriggered(final long timestampMs)
    {
        // Pruning measures age against the newest timestamp, so timestamps must not go backwards.
        // For example, with scans at 0, 10000 and 31000 ms, 31000 - 0 = 31000 > 30000 drops the
        // first and leaves 2. An age of exactly 30000 is kept.
        scanTimestamps.addLast(timestampMs);

        // Drop scans that fall outside the 30 seconds window
        while (!scanTimestamps.isEmpty() &&
               timestampMs - scanTimestamps.peekFirst() > WINDOW_DURATION_MS) {
            scanTimestamps.removeFirst();
        }
    }

    public int getRecentScanCount()
    {
        return scanTimestamps.size();
    }

    public long timeUntilOldestScanExpires()
    {
        if (scanTimestamps.isEmpty())
            return 0;

        long referenceTime = scanTimestamps.peekFirst();
        long expirationTime = referenceTime + WINDOW_DURATION_MS;
        long remainingMs = expirationTime - System.currentTimeMillis();

        // Integer division rounds down to whole seconds, so 29999 ms gives 29. A past expiry gives
        // 0. This uses the current clock time, not the timestamps passed in.
        return Math.max(remainingMs / 1000, 0);
    }
}
