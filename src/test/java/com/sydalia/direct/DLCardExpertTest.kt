package com.sydalia.direct

import com.sydalia.direct.internal.Country
import com.sydalia.direct.internal.JsonHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DLCardExpertTest {
  private fun ids(country: String, bin: String) = DLCardExpert(country).detectBrand(bin).map { it.identifier }

  @Test
  fun everyCountryTableLoads() {
    val counts = mapOf("AR" to 19, "BR" to 8, "CL" to 7, "CO" to 5, "EG" to 4, "MA" to 1, "MX" to 6,
      "NG" to 2, "PE" to 7, "PY" to 4, "UY" to 8, "GLOBAL" to 11)
    assertEquals(counts, counts.mapValues { DLCardExpert(it.key).allBrands.size })
  }

  @Test
  fun detectsBrandsFromTheFirstSixDigits() {
    assertEquals(listOf("VI"), ids("GLOBAL", "411111"))
    assertEquals("MC", ids("GLOBAL", "510510").first())
    assertEquals(listOf("DC"), ids("GLOBAL", "302000"))
    // Spaces are dropped before the cut, so the Visa exclusion still applies to 451416.
    assertEquals(listOf("EL"), ids("BR", "4514 1611 1111 1111"))
  }

  @Test
  fun formatsAndValidatesNumbers() {
    val global = DLCardExpert("GLOBAL")
    assertEquals("4111 1111 1111 1111", global.formatCardNumber("4111111111111111"))
    assertTrue(global.validateCardNumber("4111111111111111"))
    assertFalse(global.validateCardNumber("4111111111111112"))
    // Mod11-valid and Luhn-invalid: passes only through the Naranja check.
    assertTrue(DLCardExpert("AR").validateCardNumber("5895620000000019"))
    assertFalse(DLCardExpert("AR").validateCardNumber("5895620000000018"))
  }

  @Test
  fun validatesExpiryMonthAndSecurityCode() {
    val expert = DLCardExpert("GLOBAL")
    assertFalse(expert.validateExpirationDate("13/30"))
    assertFalse(expert.validateExpirationDate("00/30"))
    assertTrue(expert.validateExpirationDate(SimpleDateFormat("M/yy", Locale.US).format(Date())))
    assertTrue(expert.validateSecurityCode("1234", listOf(expert.brand("AE")!!)))
    assertFalse(expert.validateSecurityCode("1234", listOf(expert.brand("VI")!!)))
  }

  @Test
  fun countryJsonDecodesThroughTheSerializers() {
    // Images as a plain array here; the stand-in's files (CardApiTest) carry them under "android".
    val json = """{"countryCode":"AR","name":"Argentina","version":2,"cards":[{"type":"MC","niceType":"Mastercard",
      "images":[{"density":"SVG","size":"LARGE","background":true,"url":"u"}],"patterns":[4,[51,55]],
      "excludePattern":null,"validation":"standard","gaps":[4,8,12],"length":16,"code":{"name":"CVC","size":[3]}}]}"""
    val country = JsonHolder.json.decodeFromString(Country.serializer(), json)
    val card = country.cards.single()
    assertEquals(2, country.version)
    assertEquals(listOf(4, 51..55), card.patterns)
    assertEquals(listOf(16), card.length)
    assertEquals(listOf(3), card.code.size)
    assertEquals("LARGE", card.images.single().size.name)
  }
}
