// Stand-in for the JustIN mobile lock SDK (vendor SDK, not served by any public repository): only the members the
// app calls.
package com.oblevex.justinmobile.sdk.common;

public final class UnlockingParams {
    private final UnlockingMode unlockingMode;

    private UnlockingParams(UnlockingMode unlockingMode) {
        this.unlockingMode = unlockingMode;
    }

    public UnlockingMode getUnlockingMode() {
        return unlockingMode;
    }

    public static final class Builder {
        private UnlockingMode unlockingMode = UnlockingMode.STANDARD_MODE;

        public Builder unlockingMode(UnlockingMode unlockingMode) {
            this.unlockingMode = unlockingMode;
            return this;
        }

        public UnlockingParams build() {
            return new UnlockingParams(unlockingMode);
        }
    }
}
