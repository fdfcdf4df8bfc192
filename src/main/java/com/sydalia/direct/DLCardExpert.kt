package com.sydalia.direct

import com.sydalia.direct.api.DLCardBrand
import com.sydalia.direct.api.DLCardBrandIdentifier
import com.sydalia.direct.api.DLCardCode
import com.sydalia.direct.internal.CardInputFormatter
import com.sydalia.direct.internal.CardValidator
import com.sydalia.direct.internal.CheckDigitValidator
import com.sydalia.direct.internal.CountryCardBrands
import com.sydalia.direct.internal.InputSanitiser
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Card brand lookup, formatting and validation for one country code; the shared "GLOBAL" instance
 * is used when no country applies.
 */
class DLCardExpert(private val countryCode: String) {

    companion object {

        internal val global = DLCardExpert("GLOBAL")
    }

    val allBrands: List<DLCardBrand>

    init {
        allBrands = CountryCardBrands.brandsOf(countryCode)
    }

    private val brandRegistry = CountryCardBrands()

    /**
     * Validate and process card data.
     */
    private val validator = CardValidator()

    /**
     * Format card data for a better visual representation.
     */
    private val formatter = CardInputFormatter()

    /**
     * Finds the card brand with the given identifier, ignoring case.
     *
     * @see [brand]
     */
    fun brand(withIdentifier: DLCardBrandIdentifier): DLCardBrand? {
        return this.brand(withIdentifier.id)
    }

    /**
     * Finds the card brand with the given identifier, ignoring case,
     * among the brands loaded for this country code.
     *
     * @see [brand]
     */
    fun brand(withIdentifier: String): DLCardBrand? {
        // Loads the brands with CountryCardBrands.brandsOf(countryCode) on each call instead of
        // reading allBrands.
        return CountryCardBrands.brandsOf(countryCode).firstOrNull {
            it.identifier.equals(other = withIdentifier, ignoreCase = true)
        }
    }

    /**
     * Detects the card brands whose patterns match the first
     * six digits of the given number.
     */
    fun detectBrand(binNumber: String): List<DLCardBrand> {
        val brands = this.allBrands.ifEmpty {
            return emptyList()
        }

        val binNumber = binNumber.ifBlank {
            return emptyList()
        }

        val output: MutableList<DLCardBrand> = mutableListOf()

        for (brand in brands) {

            // Spaces are removed first, then only the first six digits are considered, e.g.
            // "4111 1111 1111 1111" becomes "411111".
            val digits = binNumber.trim().replace(" ", "")
            val prefix = if (digits.length > 6) {
                digits.substring(0, 6)
            } else {
                digits
            }

            val input = prefix

            if (input.isBlank())
                continue

            if (Regex("^[0-9]*$").matches(input).not())
                continue

            // Lengths and exclusion are checked on the six-digit prefix
            if (brand.lengths.isNotEmpty())
                // Skips a brand when the prefix is longer than all its lengths; a six-character
                // prefix passes lengths [16].
                if (brand.lengths.none { prefix.length <= it })
                    continue

            if (brand.excludePattern != null)
                if (Regex(brand.excludePattern).containsMatchIn(prefix))
                    continue

            val brandPatterns = mutableListOf<String>()

            // Ranges expand to one string per value, e.g. 51..55 gives "51" to "55"; patterns of
            // any other type are ignored.
            for (pattern in brand.patterns) {
                when (pattern) {
                    is Int -> brandPatterns.add(pattern.toString())
                    is IntRange -> {
                        for (element in pattern) {
                            brandPatterns.add(element.toString())
                        }
                    }
                    else -> {}
                }
            }

            var isPrefixMatch = false

            for (brandPattern in brandPatterns) {
                // A match in either direction counts, so the partial input "5" matches pattern
                // "51", and "4111" matches pattern "4".
                isPrefixMatch = isPrefixMatch or
                        brandPattern.startsWith(input, ignoreCase = true) or
                        input.startsWith(brandPattern, ignoreCase = true)

                // Each brand is added at most once, and output keeps the order of allBrands.
                if (isPrefixMatch) {
                    output.add(brand)
                    break
                }
            }
        }

        return output
    }

    /*
     * Cards
    */

    /**
     * Format the last digits of a card's number based on
     * a given card's brand, masking the missing digits with `*`.
     */
    @Throws(IOException::class)
    fun formatCardEndingWith(ending: String, brand: DLCardBrand?): String {
        var lastFour = ending.trim()

        lastFour = InputSanitiser.digitsOf(lastFour)

        // Without a brand, or with no lengths, 19 digits are assumed.
        val lenCard = brand?.lengths?.maxOrNull() ?: 19
        lastFour = CardInputFormatter.truncate(lenCard, lastFour)
        // Left-padding with '*' to the full length, e.g. "1234" with lengths [16] becomes twelve
        // '*' then "1234" before formatting.
        lastFour = CardInputFormatter.groupNumber(lastFour.padStart(length = lenCard, padChar = '*'), brand)
        return lastFour
    }

    /**
     * Format a card's number based on its detected card brand.
     */
    @Throws(IOException::class)
    fun formatCardNumber(cardNumber: String): String {
        // Only the first detected brand decides the length and format.
        val brand = detectBrand(cardNumber)
            .firstOrNull()
        var number = cardNumber.trim()
        number = InputSanitiser.digitsOf(number)
        val len = brand?.lengths?.maxOrNull() ?: 19
        number = CardInputFormatter.truncate(len, number)
        number = CardInputFormatter.groupNumber(number, brand)
        return number
    }

    /**
     * Format an expiration date for a card.
     */
    @Throws(IOException::class)
    fun formatExpirationDate(date: String): String {
        return CardInputFormatter.formatExpiry(date)
    }

    /**
     * Format the expiration month for a card.
     *
     * Single digit months may or may not be prepended with a 0 value.
     * This function ensures digits with this rule are formatted properly.
     */
    @Throws(IOException::class)
    fun formatExpirationMonth(month: String): String {
        var number = InputSanitiser.digitsOf(month.trim())
        number = CardInputFormatter.truncate(2, number)
        val monthInt = number.toIntOrNull() ?: 0
        // 0 and 1 stay unpadded, so a following digit can still make 10 to 12; non-numeric input
        // becomes 0 and returns "0". The next branch is reached only for 2 to 9.
        return if (monthInt in 0..1) {
            monthInt.toString()
        } else if (monthInt in 1..9) {
            "0$monthInt"
        } else if (monthInt in 10..12) {
            number
        } else {
            "0${CardInputFormatter.truncate(1, number)}"
        }
    }

    /**
     * Keeps the last two digits of the year input; a single digit
     * is prefixed with 0.
     */
    @Throws(IOException::class)
    fun formatExpirationYear(year: String): String {
        val number = InputSanitiser.digitsOf(year.trim())
        if (number.length >= 2)
            // Keeps the last two digits, e.g. "2027" becomes "27".
            return number.substring(startIndex = number.length - 2, endIndex = number.length)
        if (number.length == 1)
            return "0$number"
        return number
    }

    /**
     * Normalizes the holder's name provided.
     */
    @Throws(IOException::class)
    fun formatHolderName(name: String): String {
        return CardInputFormatter.normaliseName(name)
    }

    /**
     * Format the security code with the correct code digits
     * credited to the provided card brand.
     */
    @Throws(IOException::class)
    fun formatSecurityCode(code: String, brand: DLCardBrand?): String {
        var securityCode = code.trim()
        securityCode = InputSanitiser.digitsOf(securityCode)
        val lengths = brand?.code?.lengths ?: CardInputFormatter.DEFAULT_SECURITY_CODE_LENGTHS
        // Cut to the brand's longest code length, or 4 when that list is empty.
        return securityCode.substring(0, kotlin.math.min(
            securityCode.length, lengths.maxOrNull() ?: 4
        ))
    }

    /**
     * Validate the input of the card's number provided.
     *
     * The sanitized number must have between 6 and 20 digits.
     * If a brand is detected, the number's length must be one of the
     * brand's lengths and the brand's validation is applied.
     *
     * If no brand is detected a generic validation is performed.
     *
     * If any of these checks fail, false is returned.
     */
    @Throws(IOException::class)
    fun validateCardNumber(cardNumber: String): Boolean {
        // Blank input yields no brand, since detectBrand returns an empty list for it.
        val brand = detectBrand(binNumber = cardNumber).firstOrNull()
        if (cardNumber.isBlank())
            return false
        val number = InputSanitiser.digitsOf(cardNumber)
        if (number.length !in 6..20)
            return false

        // No brand means the generic rule; a detected brand also requires an exact length match.
        return if (brand == null) {
            CheckDigitValidator.isValidCardNumber(null, number)
        } else if (brand.lengths.any { it == number.length }) {
            CheckDigitValidator.isValidCardNumber(brand.validation, number)
        } else {
            false
        }
    }

    /**
     * Validates an expiration date string.
     *
     * The string must have the format `M/yy` or `MM/yy`. It is read as
     * month and year 20yy and must not lie before the current time.
     */
    fun validateExpirationDate(expirationDate: String): Boolean {
        var isValid = expirationDate.isNotBlank()

        val regex = Regex("^\\d{1,2}/\\d{2}\$")

        isValid = isValid && regex.containsMatchIn(input = expirationDate)

        if (!isValid)
            return false

        val expiration = expirationDate.split('/')

        val expMonth = expiration.firstOrNull()?.toIntOrNull()

        val expYear = expiration.lastOrNull()?.toIntOrNull()

        // "3/27" becomes "3/2027"; months outside 1 to 12 do not parse. The card is valid up to the
        // end of that month, so the first instant of the next month is compared with the current time.
        val expDate = "$expMonth/20$expYear"

        val fmt = SimpleDateFormat("MM/yyyy", Locale.getDefault())
        fmt.isLenient = false

        var date: Date? = null

        try {
            date = fmt.parse(expDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        if (date == null)
            return false
        val endOfMonth = Calendar.getInstance().apply { time = date; add(Calendar.MONTH, 1) }
        return endOfMonth.time.time > Date().time
    }

    /**
     * Validate the input of the card's holder's name.
     *
     * Only letters, including accented ones, along with spaces, periods,
     * hyphens, backticks and apostrophes pass. The name must also
     * not be blank.
     */
    fun validateName(holderName: String): Boolean {
        var isValid = holderName.isNotBlank()

        val regex = Regex("^[a-zA-Z\u00e1-\u00fa\u00c1-\u00da\u00fc\u00dc .\\-`']*\$")

        isValid = isValid and regex.matches(holderName)

        return isValid
    }

    /*
     * Security Codes
    */

    /**
     * Validates the provided security code against the given brands,
     * or against a default code of 3 or 4 digits when none are given.
     */
    fun validateSecurityCode(securityCode: String, brands: List<DLCardBrand>?): Boolean {
        // Null or empty brands fall back to a default code of 3 or 4 digits.
        if (brands.isNullOrEmpty())
            return InputSanitiser.isValidSecurityCode(DLCardCode("default", listOf(3, 4)), securityCode)
        // The code is valid if any given brand accepts it.
        return brands.any { brand ->
            InputSanitiser.isValidSecurityCode(brand.code, securityCode)
        }
    }
}
