package com.mellarel.security.mobileaccess;

public interface ReaderActionListener {
    /**
     * @param error null when the reader performed the action.
     */
    void onReaderActionCompleted(Reader reader, ReaderAction readerAction, ReaderConnectionError error);
}
