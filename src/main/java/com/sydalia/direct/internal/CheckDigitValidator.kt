package com.sydalia.direct.internal

/**
 * Check-digit validation of a card number by the brand's validation mode.
 */
internal object CheckDigitValidator {
    private val luhnValidator = LuhnValidator()

    /** "none" accepts any number, "naranja" uses Mod11, anything else (or no brand) Luhn. */
    fun isValidCardNumber(validation: String?, number: String): Boolean =
        validation.equals("none", ignoreCase = true) || luhnValidator.isValidCardNumber(validation, number)
}
