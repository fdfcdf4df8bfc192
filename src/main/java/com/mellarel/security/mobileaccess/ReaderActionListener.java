package com.mellarel.security.mobileaccess;

/**
 * Told how a requested reader action ended: with no error when the reader performed it.
 */
public interface ReaderActionListener {
    void onReaderActionCompleted(Reader reader, ReaderAction readerAction, ReaderConnectionError error);
}
