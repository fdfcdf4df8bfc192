package com.mellarel.security.mobileaccess;

/**
 * What the SDK currently knows about a reader in range.
 */
public interface ReaderAttributes extends Reader {
    boolean isSecondFactorRequired();

    ReaderDistance getReaderDistance();
}
