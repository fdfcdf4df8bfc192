/*
 * Keeps reader ids with the time each was added, oldest first, and reports those added within the
 * last 10 seconds. Reading the list drops expired entries from the front, so correct expiry relies
 * on entries being added in time order. The same id can appear more than once.
 */
package com.mellarel.security.mobileaccess;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A list of readers that will not allow auto-connection if attempted.
 * Readers are removed from this list after 10 seconds.
 */
public class AutoConnectReaderDenyList {

    private static final long EXPIRY_DURATION_MS = 10 * 1000;
    private static final Logger LOG = LoggerFactory.getLogger(AutoConnectReaderDenyList.class);

    private final Deque<Map.Entry<String, Long>> mDenyList = new ArrayDeque<>();

    public void addReader(String readerId) {
        addReader(readerId, System.currentTimeMillis());
    }

    public void addReader(String readerId, long timestampMs) {
        // Map.entry rejects a null readerId with an exception.
        mDenyList.addLast(Map.entry(readerId, timestampMs));
    }

    public List<String> getCurrentDenyList() {
        long nowMs = System.currentTimeMillis();
        return getCurrentDenyList(nowMs);
    }

    public List<String> getCurrentDenyList(long nowMs) {
        removeExpiredEntries(nowMs);
        List<String> denyList = new ArrayList<>();
        for (Map.Entry<String, Long> readerEntry : mDenyList) {
            denyList.add(readerEntry.getKey());
        }

        return denyList;
    }

    private void removeExpiredEntries(long nowMs) {
        // An entry exactly 10000 ms old stays: added at 1000, it is still listed at 11000 and
        // dropped at 11001. The loop stops at the first entry that has not expired.
        while (!mDenyList.isEmpty() &&
               nowMs - mDenyList.peekFirst().getValue() > EXPIRY_DURATION_MS) {
            mDenyList.removeFirst();
        }
    }
}
