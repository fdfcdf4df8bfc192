/*
 * Sends GET, POST and PATCH requests built from a path, an optional session token and a JSON
 * object body, and turns every outcome into a Result. call joins the base URL and path, encodes
 * the body with a single Moshi map adapter, runs the request synchronously on the caller's thread,
 * and decodes the answer into a map. Non-2xx answers become NetworkErrorInfo with the HTTP code,
 * the first API error and a recoverable flag; I/O failures get code 0. InquiryResponse.from reads
 * such a map into the inquiry's status and next step.
 */
package com.jalrador.sdk2.inquiry.internal.network

import com.jalrador.sdk2.inquiry.network.core.ErrorResponse
import com.jalrador.sdk2.inquiry.network.core.InternalErrorInfo
import com.jalrador.sdk2.inquiry.network.dto.NextStep
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException
import javax.inject.Inject
import javax.inject.Named
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The inquiry API over HTTP, JSON in and out, at [baseUrl] (a setting). Calls made with a session
 * token send it as "Authorization: Bearer <token>".
 */
class InquiryApi @Inject constructor(
  @Named("inquiryApiBaseUrl") private val baseUrl: String,
  private val client: OkHttpClient,
  moshi: Moshi,
) {
  /** A call's outcome: the JSON object answered, or why it failed. */
  sealed class Result {
    data class Ok(val body: Map<String, Any?>) : Result()
    data class Failed(val cause: InternalErrorInfo) : Result()
  }

  /**
   * The same adapter encodes bodies and decodes answers; decoded JSON numbers arrive as Double.
   */
  private val mapAdapter = moshi.adapter<Map<String, Any?>>(
    Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
  )

  fun get(path: String, sessionToken: String?): Result = call("GET", path, sessionToken, null)

  fun post(path: String, sessionToken: String?, body: Map<String, Any?>): Result =
    call("POST", path, sessionToken, body)

  fun patch(path: String, sessionToken: String?, body: Map<String, Any?>): Result =
    call("PATCH", path, sessionToken, body)

  private fun call(method: String, path: String, sessionToken: String?, body: Map<String, Any?>?): Result {
    // trimEnd avoids a doubled slash, so "x/" plus "/inquiries" gives "x/inquiries". removePrefix
    // keeps an already prefixed token from going out as "Bearer Bearer …".
    val request = Request.Builder()
      .url(baseUrl.trimEnd('/') + path)
      .method(method, body?.let { mapAdapter.toJson(it).toRequestBody(JSON) })
      .apply { if (sessionToken != null) header("Authorization", "Bearer ${sessionToken.removePrefix("Bearer ")}") }
      .build()
    return try {
      // use closes the response even when reading or parsing the body throws.
      client.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        // A blank body gives an empty map either way. An error body that fails to decode still
        // yields a failure with its HTTP code, just without error details.
        val json = if (text.isBlank()) emptyMap()
          else if (response.isSuccessful) mapAdapter.fromJson(text).orEmpty()
          else runCatching { mapAdapter.fromJson(text) }.getOrNull().orEmpty()
        if (response.isSuccessful) {
          Result.Ok(json)
        } else {
          Result.Failed(
            InternalErrorInfo.NetworkErrorInfo(
              code = response.code,
              responseError = errorOf(json),
              // Server-side failures and rate limits may pass; a rejected request will not.
              isRecoverable = response.code >= 500 || response.code == 429,
              debugMessage = "$method $path: HTTP ${response.code}",
            )
          )
        }
      }
    } catch (e: IOException) {
      // I/O failures such as a lost connection or a timeout have no HTTP code, so they carry 0 and
      // are always marked recoverable.
      Result.Failed(InternalErrorInfo.NetworkErrorInfo(0, null, isRecoverable = true, debugMessage = "$method $path: ${e.message}"))
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun errorOf(json: Map<String, Any?>): ErrorResponse.Error? {
    // Only the first entry of "errors" is used. Its details values are turned into strings, so a
    // numeric detail of 2 becomes "2.0" because Moshi decoded it as Double.
    val first = (json["errors"] as? List<Map<String, Any?>>)?.firstOrNull() ?: return null
    val details = (first["details"] as? Map<String, Any?>)?.mapValues { it.value.toString() }
    return ErrorResponse.Error.from(first["title"] as? String, details)
  }

  private companion object {
    val JSON = "application/json; charset=utf-8".toMediaType()
  }
}

/** The inquiry as the API describes it: its status and the step to show next (null while it is processing). */
data class InquiryResponse(
  val inquiryId: String,
  val status: String?,
  val nextStep: NextStep?,
  val fields: Map<String, java.io.Serializable?>?,
  val redirectUri: String?,
) {
  companion object {
    @Suppress("UNCHECKED_CAST")
    fun from(body: Map<String, Any?>): InquiryResponse {
      val step = body["next_step"] as? Map<String, Any?>
      val nextStep = when (step?.get("type")) {
        "ui" -> NextStep.Ui(
          name = step["name"] as String,
          components = (step["components"] as? List<Map<String, Any?>>).orEmpty().map {
            NextStep.Ui.Component(it["name"] as String, it["type"] as? String ?: "input_text", it["value"] as? String)
          },
          localizations = null,
        )
        "government_id" -> NextStep.GovernmentId(
          name = step["name"] as String,
          idClasses = (step["id_classes"] as? List<Map<String, Any?>>).orEmpty().map {
            // requires_back counts only when it is JSON true; a missing value or the string "true"
            // gives false.
            NextStep.GovernmentId.IdClass(it["id_class"] as String, it["requires_back"] == true)
          },
        )
        "complete" -> NextStep.Complete(step["name"] as? String ?: "complete")
        else -> null
      }
      // inquiry_id is required. A field whose value is not Serializable keeps its key with a null
      // value.
      return InquiryResponse(
        inquiryId = body["inquiry_id"] as String,
        status = body["status"] as? String,
        nextStep = nextStep,
        fields = (body["fields"] as? Map<String, Any?>)?.mapValues { it.value as? java.io.Serializable },
        redirectUri = body["redirect_uri"] as? String,
      )
    }
  }
}
