package com.jalrador.sdk2.inquiry.tracking

import javax.inject.Inject
import javax.inject.Singleton

/** Keeps the tracked events of each inquiry, as JSON, in the order they were logged. */
@Singleton
internal class TrackingEventsCache @Inject constructor() {
  data class Entry(val name: String, val json: String, val sessionToken: String?)

  private val events = mutableMapOf<String, MutableList<Entry>>()

  @Synchronized
  fun add(inquiryId: String, entry: Entry) {
    events.getOrPut(inquiryId) { mutableListOf() }.add(entry)
  }

  @Synchronized
  fun get(inquiryId: String): List<Entry> = events[inquiryId].orEmpty().toList()
}
