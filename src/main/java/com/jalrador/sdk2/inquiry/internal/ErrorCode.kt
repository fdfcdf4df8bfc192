/*
 * Maps each internal error kind to one public error code for the host app, and gives the internal
 * debug message as the external one.
 */
package com.jalrador.sdk2.inquiry.internal

import com.jalrador.sdk2.inquiry.network.core.InternalErrorInfo

/** The error kinds reported to the host app. */
enum class ErrorCode {
  NetworkError, CameraError, ConfigurationError, IntegrationError, NoDiskSpace, PermissionError,
  UnknownError, WebRtcIntegrationError, InvalidOneTimeLinkCode
}

/**
 * The when has no else branch and is used as an expression, so it must cover every
 * InternalErrorInfo subtype. A new subtype needs a code here before this compiles.
 */
internal fun InternalErrorInfo.toErrorCode(): ErrorCode = when (this) {
  is InternalErrorInfo.NetworkErrorInfo -> ErrorCode.NetworkError
  is InternalErrorInfo.CameraErrorInfo -> ErrorCode.CameraError
  is InternalErrorInfo.ConfigurationErrorInfo -> ErrorCode.ConfigurationError
  is InternalErrorInfo.IntegrationErrorInfo -> ErrorCode.IntegrationError
  is InternalErrorInfo.NoDiskSpaceErrorInfo -> ErrorCode.NoDiskSpace
  is InternalErrorInfo.PermissionErrorInfo -> ErrorCode.PermissionError
  is InternalErrorInfo.UnknownErrorInfo -> ErrorCode.UnknownError
  is InternalErrorInfo.WebRtcIntegrationErrorInfo -> ErrorCode.WebRtcIntegrationError
  is InternalErrorInfo.InvalidOneTimeLinkCode -> ErrorCode.InvalidOneTimeLinkCode
}

/**
 * The external message is the internal debug message, passed on unchanged.
 */
internal fun InternalErrorInfo.toExternalDebugMessage(): String = debugMessage
