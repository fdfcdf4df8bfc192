package com.jalrador.sdk2.inquiry.launchers

import javax.inject.Qualifier
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/** Marks the ActivityResultLauncher<String> that asks the user for one permission. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class RequestPermissionResultLauncher

private val permissionResults = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)

/**
 * The answers to the permission requests: the host's result callback of the
 * [RequestPermissionResultLauncher] launcher hands each one to [onRequestPermissionResult].
 */
fun RequestPermissionResult(): Flow<Boolean> = permissionResults

fun onRequestPermissionResult(isGranted: Boolean) {
  permissionResults.tryEmit(isGranted)
}
