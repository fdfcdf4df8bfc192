package com.common

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Property delegate that holds a pending value until it is read again or cleared. */
class PendingData<T> : ReadWriteProperty<Any?, T> {

  private var value: T? = null

  @Suppress("UNCHECKED_CAST")
  override fun getValue(thisRef: Any?, property: KProperty<*>): T = value as T

  override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    this.value = value
  }

  fun clear() {
    value = null
  }
}
