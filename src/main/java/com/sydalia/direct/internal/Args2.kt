/*
 * Holds a Settings2 and prints itself as Args with those settings.
 */
package com.sydalia.direct.internal

internal data class Args2(
    val settings: Settings2
) {
    override fun toString(): String = "Args(settings=$settings)"
}
