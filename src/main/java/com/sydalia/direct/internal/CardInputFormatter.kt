package com.sydalia.direct.internal

import com.sydalia.direct.api.DLCardBrand

/**
 * Formatting of card input for display.
 */
internal class CardInputFormatter {
    companion object {
        /** Security code lengths used when no brand is known. */
        val DEFAULT_SECURITY_CODE_LENGTHS: List<Int> = listOf(3, 4)

        /** Cuts [input] to at most [max] characters. */
        fun truncate(max: Int, input: String): String = input.take(max)

        /** Puts a space at each of the brand's gaps, or every 4 characters without a brand. */
        fun groupNumber(number: String, brand: DLCardBrand?): String {
            val gaps = brand?.gaps ?: (4 until number.length step 4).toList()
            val out = StringBuilder()
            number.forEachIndexed { index, c ->
                if (index > 0 && index in gaps) out.append(' ')
                out.append(c)
            }
            return out.toString()
        }

        /** Shapes the digits of [date] as "MM/YY" while it is typed, e.g. "122" gives "12/2". */
        fun formatExpiry(date: String): String {
            val digits = InputSanitiser.digitsOf(date).take(4)
            return if (digits.length > 2) digits.substring(0, 2) + "/" + digits.substring(2) else digits
        }

        /** Trims the name and collapses runs of whitespace to one space. */
        fun normaliseName(name: String): String = name.trim().replace(Regex("\\s+"), " ")
    }
}
