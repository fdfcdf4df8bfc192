package com.mellarel.security.mobileaccess;

public enum BluetoothConnectionSensitivity implements StringValueConvertible
{
    /**
     * Each value is the sensitivity adjustment given to the path loss calculation. All of them are
     * exact in binary, so from() can match them with ==.
     */
    VERY_LOW(-5),
    LOW(-2.5),
    NORMAL(0);

    private final double mValue;

    BluetoothConnectionSensitivity(double value)
    {
        mValue = value;
    }

    public double getValue()
    {
        return mValue;
    }

    /**
     * Returns the Bluetooth connection sensitivity represented by the corresponding value or null if no match is found.
     *
     * @param value double value reference for a corresponding sensitivity level.
     * @return BluetoothConnectionSensitivity
     */
    public static BluetoothConnectionSensitivity from(double value)
    {
        // This is an exact comparison: 2.5 matches nothing and neither does a computed -2.4999, so
        // null is returned.
        for (final BluetoothConnectionSensitivity sensitivity : values()) {
            if (sensitivity.mValue == value) {
                return sensitivity;
            }
        }

        return null;
    }

    @Override
    public String stringValue()
    {
        switch (this) {
            case LOW:
                return "low";
            case VERY_LOW:
                return "veryLow";
            case NORMAL:
                return "normal";
        }

        // Reached only if a constant is added without a matching case here.
        throw new FatalError("Impossible value for BluetoothConnectionSensitivity enum");
    }
}
