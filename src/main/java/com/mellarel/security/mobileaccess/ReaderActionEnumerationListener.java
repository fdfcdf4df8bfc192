package com.mellarel.security.mobileaccess;

import java.util.List;

/**
 * Told the actions a reader offers, or the error that ended the enumeration.
 */
public interface ReaderActionEnumerationListener {
    void onReaderActionEnumerationCompleted(Reader reader, List<ReaderAction> readerActions, ReaderConnectionError error);
}
