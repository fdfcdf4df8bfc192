/*
 * A workflow Worker that asks for one Android runtime permission. It logs a "requested" tracking
 * event, then asks the launcher's contract for a synchronous answer and emits Success at once if
 * the permission is granted. Otherwise it launches the system prompt and maps each Boolean from
 * RequestPermissionResult to Success or Denied. Factory holds the shared launcher, context and
 * logger, so callers supply only the Permission.
 */
package com.jalrador.sdk2.inquiry.permissions

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import com.squareup.workflow1.Worker
import com.jalrador.sdk2.inquiry.launchers.RequestPermissionResult
import com.jalrador.sdk2.inquiry.launchers.RequestPermissionResultLauncher
import com.jalrador.sdk2.inquiry.tracking.TrackingEventsLogger
import com.jalrador.sdk2.inquiry.tracking.model.PermissionTrackingEventData
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Receives a permission and if the permission is already granted, emits [Success]. If the
 * permission is not yet granted it will trigger a user-facing popup asking them to grant it.
 *
 * Returns [Success] if the permission is granted, and [Denied] if the permission is denied.
 */
internal class PermissionRequestWorker
@Inject
constructor(
    @RequestPermissionResultLauncher private val requestPermissionsLauncher: ActivityResultLauncher<String>,
    private val context: Context,
    private val permission: Permission,
    private val trackingEventsLogger: TrackingEventsLogger,
) : Worker<PermissionRequestWorker.Output> {

    // Workers match by permission alone, so the workflow runtime keeps an already running request
    // instead of restarting it when another worker for the same permission is rendered.
    override fun doesSameWorkAs(otherWorker: Worker<*>): Boolean =
        otherWorker is PermissionRequestWorker && otherWorker.permission == this.permission

    override fun run(): Flow<Output> = flow {
        trackingEventsLogger.logPermissionEvent(
            PermissionTrackingEventData(
                permission.toPermissionString(),
                "requested",
            )
        )
        // getSynchronousResult returns null when the contract cannot answer without showing UI. A
        // null or non-Boolean value counts as not granted and leads to the launch path.
        val permissionIsGranted = requestPermissionsLauncher.contract
            .getSynchronousResult(context, permission.toPermissionString())
            ?.value as? Boolean
            ?: false

        if (permissionIsGranted) {
            emit(Output.Success)
        } else {
            // launch itself returns nothing, so the outcome is read from RequestPermissionResult
            // and each Boolean it yields becomes one output.
            requestPermissionsLauncher.launch(permission.toPermissionString())
            RequestPermissionResult().collect {
                emit(
                    if (it) Output.Success else Output.Denied
                )
            }
        }
    }

    class Factory
    @Inject
    constructor(
        private val context: Context,
        @RequestPermissionResultLauncher private val requestPermissionsLauncher: ActivityResultLauncher<String>,
        private val trackingEventsLogger: TrackingEventsLogger,
    ) {
        fun create(permission: Permission): PermissionRequestWorker =
            PermissionRequestWorker(requestPermissionsLauncher, context, permission, trackingEventsLogger)
    }

    internal sealed class Output {
        data object Denied : Output()
        data object Success : Output()
    }
}
