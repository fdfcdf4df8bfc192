package com.sydalia.direct.internal

import com.sydalia.direct.api.DLCardCode

/**
 * Input sanitising and security-code checks.
 */
internal object InputSanitiser {
    /** Keeps the digits of [input] only. */
    fun digitsOf(input: String): String = input.filter { it in '0'..'9' }

    /** True when [securityCode] is all digits and its length is one of the code's lengths. */
    fun isValidSecurityCode(code: DLCardCode, securityCode: String): Boolean =
        securityCode.isNotEmpty() && securityCode.all { it in '0'..'9' } && securityCode.length in code.lengths
}
