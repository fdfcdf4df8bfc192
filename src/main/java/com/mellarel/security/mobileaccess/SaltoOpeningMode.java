/*
 * Names the two opening modes and gives each a camelCase string through stringValue. The default
 * branch throws FatalError, which only a constant added without a case could reach.
 */
package com.mellarel.security.mobileaccess;

public enum SaltoOpeningMode implements StringValueConvertible {
    STANDARD_MODE,
    OFFICE_MODE;

    @Override
    public String stringValue() {
        switch (this) {
            case STANDARD_MODE:
                return "standardMode";
            case OFFICE_MODE:
                return "officeMode";
            default:
                throw new FatalError("Impossible value for SaltoOpeningMode enum");
        }
    }
}
