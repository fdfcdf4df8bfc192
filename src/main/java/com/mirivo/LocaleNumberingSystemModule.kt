/*
 * Publishes the locale's decimal and grouping separators as bridge constants of the
 * LocaleNumberingSystem module, so JavaScript can read them without an async call.
 */
package com.mirivo

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.text.DecimalFormatSymbols
import java.util.HashMap
import java.util.Locale

class LocaleNumberingSystemModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    private var locale: Locale

    init {
        // The configuration's first locale is captured once at construction, so a later locale
        // change does not reach getConstants.
        locale = reactContext.resources.configuration.locales[0]!!
    }

    override fun getName(): String {
        return "LocaleNumberingSystem"
    }

    public override fun getConstants(): MutableMap<String?, Any?> {
        // Each separator char becomes a one-character string, e.g. "." and "," for a US English
        // locale.
        val formatSymbols = DecimalFormatSymbols.getInstance(locale)
        val constants: MutableMap<String?, Any?> =
            HashMap<String?, Any?>()
        constants.put(
            DECIMAL_SEPARATOR,
            formatSymbols.getDecimalSeparator().toString() + ""
        )
        constants.put(
            GROUPING_SEPARATOR,
            formatSymbols.getGroupingSeparator().toString() + ""
        )
        return constants
    }

    companion object {
        const val DECIMAL_SEPARATOR: String = "decimalSeparator"
        const val GROUPING_SEPARATOR: String = "groupingSeparator"
    }
}
