package com.sydalia.direct.internal;

/**
 * Holds no state, so instances from either constructor are identical.
 */
public abstract class BaseCardConfig {
    // The argument is ignored.
    public BaseCardConfig(int i) {
        this();
    }

    public BaseCardConfig() {}
}
