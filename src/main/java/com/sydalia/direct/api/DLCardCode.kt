/*
 * Names the card's security code and lists the lengths it may have.
 */
package com.sydalia.direct.api

data class DLCardCode(
  val name: String,
  val lengths: List<Int>
)
