package com.sydalia.direct.internal

/**
 * Luhn validation to handle card validation algorithm with exception of Naranja card that requires
 * Mod11 algorithm.
 */
class LuhnValidator {

    /**
     * Validates card number based on brand. If brand is `NARANJA`, [isValidNaranaCardNumber]
     * will be used, if is not, [isValidLuhnNumber] instead. You need to provide pure number.
     */
    fun isValidCardNumber(brand: String?, cardNumber: String) =
        if (brand?.lowercase() == "naranja") isValidNaranaCardNumber(cardNumber)
        else isValidLuhnNumber(cardNumber)

    /**
     * Non-digit characters, including spaces or dashes, make this return false, so callers must
     * strip separators first. Example: "79927398713" gives a sum of 70 and passes.
     */
    private fun isValidLuhnNumber(value: String): Boolean {
        val digits = value.toCharArray().map {
            // This `return` exits the whole function from inside the inline `map`, not just the
            // lambda.
            it.digitToIntOrNull() ?: return false
        }.toList().asReversed()

        // Reversed order puts the check digit at index 0, so every odd index is doubled. A doubled
        // value above 9 becomes the sum of its digits, for example 16 becomes 7.
        return (digits
            .mapIndexed { index, i ->
                if (index % 2 == 0) i else (i * 2).let { if (it > 9) (it % 10) + 1 else it }
            }
            .sum() % 10) == 0
    }

    private fun isValidNaranaCardNumber(value: String): Boolean {
        var table1 = 0
        val size = 16
        // Only the first 15 digits are weighted, and the 16th is the check digit. Input shorter
        // than 16 characters fails through `getOrNull`.
        for (index in 0 until size) {
            if (index < (size - 1)) {
                val digit = value.getOrNull(index)?.digitToIntOrNull() ?: return false
                table1 += digit * WEIGHTS[index]
            }
        }

        // A remainder of 0 gives 11 and a remainder of 1 gives 10, and both map to check digit 0.
        val digit = (11 - table1.rem(11)).let { // Mod11
            if (it > 9) 0 else it
        }

        return digit == value.getOrNull(size - 1)?.digitToIntOrNull()
    }

    companion object {
        private val WEIGHTS = intArrayOf(4, 3, 2, 7, 6, 5, 4, 3, 2, 7, 6, 5, 4, 3, 2, 1)
    }
}
