/*
 * Stand-in for the identity-inquiry API server that the inquiry SDK (com.jalrador.sdk2) talks to.
 * The real server can't be had here. This one listens on 127.0.0.1 (port chosen at run time), keeps
 * inquiries in memory and answers from what it was sent. Templates are given to it: each is a
 * list of steps, a UI step with its required text components or a government-ID step with the ID
 * classes it accepts. The captures of government-ID steps are kept ([captures]).
 *
 * Paths (JSON in and out; calls with a session send "Authorization: Bearer <token>"):
 *   POST  /inquiries                          {template_id | inquiry_id, fields, ...} -> {inquiry_id, session_token}
 *         (resuming an inquiry_id with a session: the session is kept for it and answered back)
 *   POST  /inquiries/{id}/sessions            -> {session_token, polling_interval_ms}
 *   GET   /feature-flags                      -> {flags: {key: bool}}
 *   GET   /inquiries/{id}                     -> the inquiry: {inquiry_id, status, fields, next_step}
 *   POST  /inquiries/{id}/transition          {from_step, component_params} -> the inquiry
 *   POST  /inquiries/{id}/transition-back     {from_step} -> the inquiry
 *   POST  /inquiries/{id}/government-id       {from_step, id_class, captures: [{side, image (base64)}]}
 *         -> the inquiry, moved on to the next step
 *   PATCH /inquiries/{id}/session             -> {}
 * next_step is {type: "ui", name, components: [{name, type, value}]},
 * {type: "government_id", name, id_classes: [{id_class, requires_back}]} or {type: "complete"}.
 * Errors: {errors: [{title, details}]} with titles invalid_field_value (422), inconsistent_transition
 * (409), inactive_template (404), unauthenticated (401).
 */
package com.jalrador.inquiryapi

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID

class InquiryApiServer(
  private val templates: Map<String, List<Step>>,
  private val featureFlags: Map<String, Boolean> = emptyMap(),
) : AutoCloseable {
  /** A step; one with [idClasses] is a government-ID step. */
  data class Step(val name: String, val components: List<String> = emptyList(), val idClasses: List<IdClass> = emptyList())

  data class IdClass(val idClass: String, val requiresBack: Boolean)

  /** One side of an ID as a government-ID step was sent it. */
  class Capture(val inquiryId: String, val step: String, val idClass: String, val side: String, val image: ByteArray)

  private class Inquiry(val id: String, val steps: List<Step>) {
    var index = 0
    val fields = linkedMapOf<String, Any?>()
    val sessions = mutableSetOf<String>()
  }

  private class Reply(val code: Int, val body: Map<String, Any?>)

  private val adapter = Moshi.Builder().build().adapter<Map<String, Any?>>(
    Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
  )
  private val inquiries = mutableMapOf<String, Inquiry>()
  private var nextId = 1

  /** Each request as "METHOD path", in the order received. */
  val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

  /** The captures received, in the order received. */
  val captures: MutableList<Capture> = java.util.Collections.synchronizedList(mutableListOf())

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { exchange -> exchange.use { handle(it) } }
    start()
  }

  val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

  private fun handle(exchange: HttpExchange) {
    val method = exchange.requestMethod
    val path = exchange.requestURI.path
    requests += "$method $path"
    val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
    val body = if (text.isBlank()) emptyMap() else adapter.fromJson(text).orEmpty()
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    val reply = synchronized(this) { route(method, path.trim('/').split('/'), body, token) }
    val bytes = adapter.toJson(reply.body).toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun route(method: String, p: List<String>, body: Map<String, Any?>, token: String?): Reply = when {
    method == "POST" && p == listOf("inquiries") -> createInquiry(body, token)
    method == "POST" && p.size == 3 && p[0] == "inquiries" && p[2] == "sessions" -> {
      val inquiry = inquiries[p[1]] ?: return error(404, "not_found")
      val session = "sess_" + UUID.randomUUID()
      inquiry.sessions += session
      Reply(200, mapOf("session_token" to session, "polling_interval_ms" to 50))
    }
    method == "GET" && p == listOf("feature-flags") ->
      if (token == null || inquiries.values.none { token in it.sessions }) error(401, "unauthenticated")
      else Reply(200, mapOf("flags" to featureFlags))
    p.size >= 2 && p[0] == "inquiries" -> {
      val inquiry = inquiries[p[1]]?.takeIf { token in it.sessions } ?: return error(401, "unauthenticated")
      when {
        method == "GET" && p.size == 2 -> Reply(200, describe(inquiry))
        method == "POST" && p.getOrNull(2) == "transition" -> transition(inquiry, body)
        method == "POST" && p.getOrNull(2) == "government-id" -> governmentId(inquiry, body)
        method == "POST" && p.getOrNull(2) == "transition-back" -> {
          if (body["from_step"] != inquiry.steps.getOrNull(inquiry.index)?.name) return error(409, "inconsistent_transition")
          inquiry.index = maxOf(0, inquiry.index - 1)
          Reply(200, describe(inquiry))
        }
        method == "PATCH" && p.getOrNull(2) == "session" -> Reply(200, emptyMap())
        else -> error(404, "not_found")
      }
    }
    else -> error(404, "not_found")
  }

  @Suppress("UNCHECKED_CAST")
  private fun createInquiry(body: Map<String, Any?>, token: String?): Reply {
    val inquiry = (body["inquiry_id"] as? String)?.let { id -> inquiries.getOrPut(id) { Inquiry(id, emptyList()) } }
      ?: run {
        val steps = templates[body["template_id"]] ?: return error(404, "inactive_template")
        Inquiry("inq_${nextId++}", steps).also { inquiries[it.id] = it }
      }
    (body["fields"] as? Map<String, Any?>)?.let { inquiry.fields.putAll(it) }
    val session = token?.also { inquiry.sessions += it }
    return Reply(201, mapOf("inquiry_id" to inquiry.id, "session_token" to session))
  }

  @Suppress("UNCHECKED_CAST")
  private fun transition(inquiry: Inquiry, body: Map<String, Any?>): Reply {
    val step = inquiry.steps.getOrNull(inquiry.index)
    if (step == null || body["from_step"] != step.name) return error(409, "inconsistent_transition")
    val params = body["component_params"] as? Map<String, Any?> ?: emptyMap()
    val missing = step.components.filter { params[it]?.toString().isNullOrBlank() }
    if (missing.isNotEmpty()) {
      return Reply(422, mapOf("errors" to listOf(mapOf("title" to "invalid_field_value", "details" to missing.associateWith { "$it is required" }))))
    }
    inquiry.fields.putAll(params)
    inquiry.index++
    return Reply(200, describe(inquiry))
  }

  @Suppress("UNCHECKED_CAST")
  private fun governmentId(inquiry: Inquiry, body: Map<String, Any?>): Reply {
    val step = inquiry.steps.getOrNull(inquiry.index)
    if (step == null || step.idClasses.isEmpty() || body["from_step"] != step.name) return error(409, "inconsistent_transition")
    (body["captures"] as? List<Map<String, Any?>>).orEmpty().forEach {
      captures += Capture(inquiry.id, step.name, body["id_class"].toString(), it["side"].toString(), Base64.getDecoder().decode(it["image"] as String))
    }
    inquiry.index++
    return Reply(200, describe(inquiry))
  }

  private fun describe(inquiry: Inquiry): Map<String, Any?> {
    val step = inquiry.steps.getOrNull(inquiry.index)
    return mapOf(
      "inquiry_id" to inquiry.id,
      "status" to if (step == null) "completed" else "pending",
      "fields" to inquiry.fields,
      "next_step" to if (step == null) mapOf("type" to "complete") else if (step.idClasses.isNotEmpty()) mapOf(
        "type" to "government_id",
        "name" to step.name,
        "id_classes" to step.idClasses.map { mapOf("id_class" to it.idClass, "requires_back" to it.requiresBack) },
      ) else mapOf(
        "type" to "ui",
        "name" to step.name,
        "components" to step.components.map { mapOf("name" to it, "type" to "input_text", "value" to inquiry.fields[it]?.toString()) },
      ),
    )
  }

  private fun error(code: Int, title: String) = Reply(code, mapOf("errors" to listOf(mapOf("title" to title))))

  override fun close() = server.stop(0)
}
