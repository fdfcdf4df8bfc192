package com.mirivo

import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LocaleNumberingSystemModuleTest {
  @Test
  @Config(qualifiers = "de-rDE")
  fun localeSeparatorsComeFromTheFirstLocale() {
    val constants = LocaleNumberingSystemModule(ReactApplicationContext(RuntimeEnvironment.getApplication())).getConstants()

    assertEquals(",", constants["decimalSeparator"])
    assertEquals(".", constants["groupingSeparator"])
  }
}
