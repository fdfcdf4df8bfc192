package com.mellarel.security.mobileaccess;

/**
 * Told when an access attempt at a reader starts and how it ends: with an access result, or with
 * an error.
 */
public interface AccessListener {
    void onAccessStarted(Reader reader);

    void onAccessCompleted(Reader reader, AccessResult accessResult, ReaderConnectionError error);
}
