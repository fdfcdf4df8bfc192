/*
 * Runs workflow workers and tagged side effects in one coroutine scope and skips workers that
 * duplicate running ones. When onStateChange sees a new state class or fromStep, it cancels the
 * scope, which stops every worker and side effect. It then starts a fresh scope.
 */
package com.jalrador.sdk2.inquiry.internal.state

import com.jalrador.sdk2.inquiry.internal.InquiryState
import com.jalrador.sdk2.inquiry.workflows.WorkflowWorker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class WorkflowContextAdapter {
  private var currentState: InquiryState? = null

  private val mutex = Mutex()

  private var coroutineScope: CoroutineScope =
    CoroutineScope(Dispatchers.Default + SupervisorJob())

  internal val workers = mutableMapOf<Class<*>, List<WorkflowWorker<*>>>()
  private val sideEffects = mutableMapOf<String, Job>()

  /**
   * The check and the insert run under the mutex inside the launched coroutine, so concurrent
   * callers cannot both register equal workers; a duplicate is dropped silently.
   */
  fun <T> runningWorker(worker: WorkflowWorker<out T>, handler: (T) -> Unit) {
    coroutineScope.launch {
      mutex.withLock {
        val workersForWorkerClass = workers[worker.javaClass] ?: mutableListOf()

        if (!workersForWorkerClass.any { it.doesSameWorkAs(worker) }) {
          workers[worker.javaClass] = workersForWorkerClass.plus(worker)

          // The worker removes itself when collection ends or throws, so an equal worker can start
          // again later.
          coroutineScope.launch {
            try {
              worker.run().collect { handler(it) }
            } catch (e: Exception) {
              // Worker failures are ignored; the worker is still unregistered below.
            }

            mutex.withLock {
              workers[worker.javaClass] = workers[worker.javaClass].orEmpty().minus(worker)
            }
          }
        }
      }
    }
  }

  fun runningSideEffect(tag: String, function: suspend () -> Unit) {
    // A tag relaunches only once its previous job has finished or been cancelled.
    if (sideEffects[tag]?.isActive != true) {
      sideEffects[tag] = coroutineScope.launch { function() }
    }
  }

  internal fun onStateChange(state: InquiryState) {
    val oldState = currentState
    if (oldState != null) {
      // Same class with the same fromStep counts as no change, so workers survive updates within a
      // step.
      val stateChanged = oldState::class != state::class || oldState.fromStep != state.fromStep

      if (stateChanged) {
        cancelAllWorkers()
      }
    }
    currentState = state
  }

  private fun cancelAllWorkers() {
    // A cancelled scope cannot launch again, hence the replacement.
    coroutineScope.cancel()

    coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    workers.clear()
  }
}
