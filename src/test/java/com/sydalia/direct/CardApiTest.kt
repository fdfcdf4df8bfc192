package com.sydalia.direct

import android.os.Looper
import com.sydalia.direct.api.DLBinInfo
import com.sydalia.direct.api.DLCardData
import com.sydalia.direct.api.DLCardToken
import com.sydalia.direct.api.DLError
import com.sydalia.direct.api.DLErrorType
import com.sydalia.direct.internal.CountryRegistry
import com.sydalia.direct.internal.Settings2
import com.sydalia.direct.standin.CardApiStandIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class CardApiTest {
  companion object {
    /** One stand-in for the class: the SDK's loggers keep the settings they were first made with. */
    val server by lazy { CardApiStandIn().also { System.setProperty(Settings2.BASE_URL_PROPERTY, it.baseUrl) } }
  }

  @Before
  fun pointTheSdkAtTheStandIn() {
    server.baseUrl
  }

  /** Runs [call] and idles the main looper until one of its callbacks has delivered a result. */
  private fun await(call: ((Any) -> Unit) -> Unit): Any {
    val results = Collections.synchronizedList(mutableListOf<Any>())
    call { results += it }
    waitFor { results.isNotEmpty() }
    return results.single()
  }

  private fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  @Test
  fun syncTakesTheServersTablesAndReportsAFailedFile() {
    server.publish("ZZ", 1, """{"countryCode":"ZZ","name":"Broken"}""")
    val messages = Collections.synchronizedList(mutableListOf<String>())
    var finished = false
    DLCardSync("key-1", "AR").sync { message, done -> messages += message; finished = done }
    waitFor { finished }

    assertEquals("Sync process started", messages.first())
    assertTrue(messages.contains("Updated 19 cards for Argentina"))
    // 13 files were newer, the broken one is not counted.
    assertEquals("Sync process ended: Updated 12 countries", messages.last())
    assertEquals(2, CountryRegistry.countries.single { it.code == "AR" }.version)
    assertTrue(DLCardSync("key-1", "AR").lastSyncDate().isNotEmpty())
    assertEquals(listOf("NJ"), DLCardExpert("AR").detectBrand("589562").map { it.identifier })

    // The broken file is reported to the log sink as one error event with its defaults.
    val errors = {
      server.logs.toList().map { Json.parseToJsonElement(it).jsonObject }
        .filter { it.getValue("event").jsonObject["type"]?.jsonPrimitive?.content == "error" }
    }
    waitFor { errors().isNotEmpty() }
    val error = errors().single()
    assertTrue(error.getValue("event").jsonObject.containsKey("occurrenceTime"))
    assertEquals("android", error.getValue("platform").jsonObject["name"]?.jsonPrimitive?.content)
    assertEquals("direct", error.getValue("sdk").jsonObject["name"]?.jsonPrimitive?.content)

    // An API that can't be reached (a closed port) ends the sync in the listener's failure callback.
    System.setProperty(Settings2.BASE_URL_PROPERTY, "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort })
    try {
      finished = false
      DLCardSync("key-1", "AR").sync { message, done -> messages += message; finished = done }
      waitFor { finished }
      assertEquals("Failed to sync cards data", messages.last())
    } finally {
      System.setProperty(Settings2.BASE_URL_PROPERTY, server.baseUrl)
    }
  }

  @Test
  fun tokenizeSendsTheCardAndReturnsTheServersToken() {
    val tokenizer = DLCardTokenizer("key-1", "AR")
    val token = await { done -> tokenizer.tokenizeCard(DLCardData("Ana Diaz", "4111111111111111", "123", 12, 30), done, done) }
    assertTrue((token as DLCardToken).token.startsWith("tok_"))
    val sent = Json.parseToJsonElement(server.tokenized.last()).jsonObject
    assertEquals("4111111111111111", sent["cardNumber"]?.jsonPrimitive?.content)
    assertEquals("AR", sent["countryCode"]?.jsonPrimitive?.content)

    val refused = await { done -> tokenizer.tokenizeCard(DLCardData("Ana Diaz", "4111111111111112", "123", 12, 30), done, done) }
    assertEquals(DLErrorType.SERVER, (refused as DLError).type)
  }

  @Test
  fun binInformationComesWithInstallmentsOnlyWhenAskedFor() {
    val tokenizer = DLCardTokenizer("key-1", "AR")
    val info = await { done -> tokenizer.getBinInformation("411111", "USD", 100.0, done, done) } as DLBinInfo
    assertEquals("VI", info.brand)
    assertEquals(listOf(1, 3, 6, 12), info.installments!!.installments!!.map { it.installments })
    assertEquals(33.33, info.installments!!.installments!![1].installmentAmount, 0.0)

    val plain = await { done -> tokenizer.getBinInformation("411111", null, 100.0, done, done) } as DLBinInfo
    assertEquals("VI", plain.brand)
    assertNull(plain.installments)

    val unknown = await { done -> tokenizer.getBinInformation("000000", null, null, done, done) }
    assertEquals(DLErrorType.SERVER, (unknown as DLError).type)
  }
}
