/*
 * Every resolve or reject overload sets settled. resolve keeps the value, and all four reject
 * overloads go through fail, which keeps the code and the message. When only a throwable is given,
 * the message is taken from that throwable.
 */
package com.ixvivik.one.testing

import com.facebook.react.bridge.Promise

/** Test helper: a JS promise that records how it was settled. */
class RecordingPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  override fun reject(code: String?, message: String?) = fail(code, message)

  override fun reject(code: String?, message: String?, throwable: Throwable?) = fail(code, message)

  override fun reject(code: String?, throwable: Throwable?) = fail(code, throwable?.message)

  override fun reject(throwable: Throwable?) = fail(null, throwable?.message)

  private fun fail(code: String?, message: String?) {
    settled = true
    this.code = code
    this.message = message
  }
}
