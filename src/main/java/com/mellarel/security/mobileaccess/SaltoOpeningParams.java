/*
 * Carries the opening mode chosen for a Salto door; it is set once in the constructor and only
 * read afterwards.
 */
package com.mellarel.security.mobileaccess;

/**
 * Options for opening a Salto door.
 */
public class SaltoOpeningParams {
    private final SaltoOpeningMode mOpeningMode;

    public SaltoOpeningParams(SaltoOpeningMode openingMode) {
        mOpeningMode = openingMode;
    }

    public SaltoOpeningMode getOpeningMode() {
        return mOpeningMode;
    }
}
