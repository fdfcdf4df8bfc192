package com.mellarel.security.mobileaccess;

/**
 * A value with a stable string form, as used in logs and by apps (camelCase identifiers).
 */
public interface StringValueConvertible {
    String stringValue();
}
