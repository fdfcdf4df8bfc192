// Stands in for the JustIN mobile SDK's (Salto locks) common parameter types.
package com.oblevex.justinmobile.sdk.common

enum class UnlockingMode {
    STANDARD_MODE,
    OFFICE_MODE
}

class UnlockingParams private constructor(val unlockingMode: UnlockingMode) {
    class Builder {
        private var mode = UnlockingMode.STANDARD_MODE

        fun unlockingMode(unlockingMode: UnlockingMode): Builder {
            mode = unlockingMode
            return this
        }

        fun build(): UnlockingParams = UnlockingParams(mode)
    }
}

/** What the SDK tells the app's key retriever: the lock that asks for a key. */
class DigitalKeyRetrieveParams(val lockId: String)
