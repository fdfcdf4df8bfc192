/*
 * Holds one Settings2 value in an immutable data class with value equality.
 */
package com.sydalia.direct.internal

internal data class Args(val settings: Settings2)
