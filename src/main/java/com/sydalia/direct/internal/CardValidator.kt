/*
 * Holds a LuhnValidator, building a default one when none is passed.
 */
package com.sydalia.direct.internal

internal class CardValidator(
    val luhnValidator: LuhnValidator = LuhnValidator()
)
