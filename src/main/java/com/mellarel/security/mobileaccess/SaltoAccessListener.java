package com.mellarel.security.mobileaccess;

public interface SaltoAccessListener {
    /**
     * The lock was found and the opening is under way.
     */
    void onPeripheralFound();

    /**
     * Exactly one of result and error is non-null.
     */
    void onSaltoAccessCompleted(SaltoAccessResult result, SaltoError error);
}
