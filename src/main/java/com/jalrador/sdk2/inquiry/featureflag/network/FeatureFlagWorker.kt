/*
 * Fetches the session's flags from the inquiry API on the IO dispatcher, stores them in the shared
 * FeatureFlagManager and reports one Success or Error response to the workflow that runs it. The
 * manager is written before Success is emitted, so code reacting to Success reads the new values.
 * The Factory supplies the API and the manager, leaving only the session token to be given per
 * worker.
 */
package com.jalrador.sdk2.inquiry.featureflag.network

import com.jalrador.sdk2.inquiry.featureflag.FeatureFlagManager
import com.jalrador.sdk2.inquiry.internal.network.InquiryApi
import com.jalrador.sdk2.inquiry.network.core.InternalErrorInfo
import com.jalrador.sdk2.inquiry.workflows.WorkflowWorker
import com.squareup.workflow1.Worker
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** Loads the session's feature flags into the FeatureFlagManager. */
class FeatureFlagWorker(
  private val api: InquiryApi,
  private val featureFlagManager: FeatureFlagManager,
  private val sessionToken: String,
) : WorkflowWorker<FeatureFlagWorker.Response> {
  sealed class Response {
    data object Success : Response()
    data class Error(val cause: InternalErrorInfo) : Response()
  }

  override fun run(): Flow<Response> = flow {
    when (val result = api.get("/feature-flags", sessionToken)) {
      is InquiryApi.Result.Ok -> {
        // Reads the "flags" object of the body. A missing or non-map value gives an empty map,
        // which replaces every stored value and so returns all flags to their defaults. Each key
        // is turned into a string, and any value other than the boolean true becomes false, e.g.
        // {"a": true, "b": "yes"} gives a=true, b=false. A failed call leaves the earlier values
        // in place.
        featureFlagManager.set(
          (result.body["flags"] as? Map<*, *>).orEmpty().entries.associate { it.key.toString() to (it.value == true) }
        )
        emit(Response.Success)
      }
      is InquiryApi.Result.Failed -> emit(Response.Error(result.cause))
    }
  }.flowOn(Dispatchers.IO)

  /**
   * Workers for the same token count as the same work, so a re-render with an unchanged token
   * keeps the running request instead of starting a new fetch.
   */
  override fun doesSameWorkAs(otherWorker: Worker<*>): Boolean =
    otherWorker is FeatureFlagWorker && otherWorker.sessionToken == sessionToken

  class Factory @Inject constructor(private val api: InquiryApi, private val featureFlagManager: FeatureFlagManager) {
    fun create(sessionToken: String) = FeatureFlagWorker(api, featureFlagManager, sessionToken)
  }
}
