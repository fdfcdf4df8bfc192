package com.jalrador.sdk2.inquiry.example

import androidx.lifecycle.SavedStateHandle
import com.jalrador.inquiryapi.InquiryApiServer
import com.jalrador.sdk2.inquiry.internal.InquiryState
import com.jalrador.sdk2.inquiry.internal.InquiryWorkflow
import com.jalrador.sdk2.inquiry.internal.network.InquiryApi
import com.jalrador.sdk2.inquiry.internal.state.InquiryStateManagerFactory
import com.jalrador.sdk2.inquiry.internal.state.UiStepModel
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsCache
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsLoggerImpl
import com.jalrador.sdk2.inquiry.ui.UiWorkflow
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Example: runs an inquiry from a template id and prints each state and the final output.
 * Input, given on the command line as -D properties:
 *   inquiry.templateId  the template (default tmpl_example)
 *   inquiry.answers     the answers to the UI steps' components, name=value,name=value
 *   inquiry.baseUrl     the inquiry API; without it, the stand-in API is started on 127.0.0.1
 *                       with this template as one UI step asking for the answers' names
 */
@RunWith(RobolectricTestRunner::class)
class InquiryExample {
  @Test
  fun run() {
    val templateId = System.getProperty("inquiry.templateId", "tmpl_example")
    val answers = System.getProperty("inquiry.answers", "first_name=Ada,last_name=Lovelace")
      .split(',').filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=') }
    val server = if (System.getProperty("inquiry.baseUrl") == null) {
      InquiryApiServer(mapOf(templateId to listOf(InquiryApiServer.Step("details", answers.keys.toList()))))
    } else null
    val baseUrl = System.getProperty("inquiry.baseUrl") ?: server!!.baseUrl
    println("inquiry: template $templateId at $baseUrl, answers $answers")
    val moshi = Moshi.Builder().build()
    val factory = InquiryStateManagerFactory(
      InquiryApi(baseUrl, OkHttpClient(), moshi),
      TrackingEventsLoggerImpl(RuntimeEnvironment.getApplication(), TrackingEventsCache(), moshi, templateId),
    )
    val savedState = SavedStateHandle()
    runBlocking {
      val states = launch(Dispatchers.Unconfined) {
        savedState.getStateFlow<InquiryState?>("state", null).filterNotNull().collect { println("state: $it") }
      }
      val manager = factory.create(InquiryWorkflow.Props.TemplateProps(templateId), savedState)
      val rejected = CompletableDeferred<List<String>>()
      val steps = launch {
        val answered = mutableSetOf<String>()
        manager.rendering.filterIsInstance<UiStepModel>().collect { step ->
          val errors = step.props.serverComponentErrors
          if (errors != null) {
            rejected.complete(errors)
          } else if (answered.add(step.name)) {
            val params = step.props.components.associate { it.name to answers[it.name] }
            println("step ${step.name}: answering $params")
            step.handler(UiWorkflow.Output.FinishedWithoutTransition(params, step.name, "submit"))
          }
        }
      }
      withTimeout(30_000) {
        val output = launch { println("output: ${manager.output.filterNotNull().first()}") }
        launch { println("rejected: ${rejected.await()}"); output.cancel() }.also { output.join(); it.cancel() }
      }
      steps.cancel()
      states.cancel()
    }
    server?.close()
  }
}
