package com.mellarel.security.mobileaccess;

import java.util.List;

public interface ReaderActionEnumerationListener {
    /**
     * @param readerActions The actions the reader offers, or null with an error.
     */
    void onReaderActionEnumerationCompleted(Reader reader, List<ReaderAction> readerActions, ReaderConnectionError error);
}
