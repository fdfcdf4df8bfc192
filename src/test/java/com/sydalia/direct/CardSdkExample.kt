package com.sydalia.direct

import android.os.Looper
import com.sydalia.direct.api.DLCardData
import com.sydalia.direct.internal.Settings2
import com.sydalia.direct.standin.CardApiStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Collections

/**
 * Example: runs the card SDK's public calls on the card number, country and amount given as
 * system properties (card.number, card.country, card.amount; optional card.currency and
 * card.baseUrl), printing each result. Without card.baseUrl it runs against the loopback stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CardSdkExample {
  @Test
  fun run() {
    val number = System.getProperty("card.number", "4111111111111111")
    val country = System.getProperty("card.country", "AR")
    val amount = System.getProperty("card.amount", "100")?.toDoubleOrNull()
    val currency = System.getProperty("card.currency", "USD")
    val standIn = if (System.getProperty("card.baseUrl") == null) CardApiStandIn() else null
    System.setProperty(Settings2.BASE_URL_PROPERTY, System.getProperty("card.baseUrl") ?: standIn!!.baseUrl)
    println("card API: " + System.getProperty(Settings2.BASE_URL_PROPERTY))

    val expert = DLCardExpert(country)
    println("brands: " + expert.detectBrand(number).map { it.identifier + " " + it.niceName })
    println("formatted: " + expert.formatCardNumber(number))
    println("valid number: " + expert.validateCardNumber(number))

    val results = Collections.synchronizedList(mutableListOf<Any>())
    fun await(): Any {
      while (results.isEmpty()) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
      }
      return results.removeAt(0)
    }
    DLCardSync("example-key", country).sync { message, done -> println("sync: $message"); if (done) results += message }
    await()
    println("last sync: " + DLCardSync("example-key", country).lastSyncDate())

    val tokenizer = DLCardTokenizer("example-key", country)
    val year = Calendar.getInstance().get(Calendar.YEAR) + 2
    tokenizer.tokenizeCard(DLCardData("EXAMPLE HOLDER", number, "123", 12, year), { results += it }, { results += it })
    println("tokenize: " + await())
    tokenizer.getBinInformation(number.filter { it.isDigit() }.take(6), currency, amount, { results += it }, { results += it })
    println("BIN info: " + await())
    standIn?.close()
  }
}
