/*
 * Turns a finished HttpURLConnection into a DLLogEvent. The event records the request's scheme and
 * host, path, query and method, the status code, the time elapsed since a caller-supplied start,
 * and an outcome set by the boolean flag. When the flag is false, the connection's error stream is
 * also read as UTF-8 text into an ErrorBody.
 */
package com.sydalia.direct.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

public abstract class HttpCallRecords {
    // Builds a log event for a finished HTTP call; a failed call also carries its error body.
    public static final DLLogEvent recordHttpCall(HttpURLConnection response, long startTimeMs, boolean logDebugFlag, String environment) throws IOException {
        CallSource2 source = CallSource2.HttpCall;
        // Only scheme and host form the base, so a port in the URL is not kept.
        LogRequestDto request = new LogRequestDto(response.getURL().getProtocol() + "://" + response.getURL().getHost(),
                response.getURL().getPath(), response.getURL().getQuery(), response.getRequestMethod());
        Integer responseCode = response.getResponseCode();
        // The outcome follows the flag and not the status code: true gives Success and false gives
        // Failure.
        CallOutcome outcome = logDebugFlag ? CallOutcome.Success : CallOutcome.Failure;
        // For example, a start of 1000 with a clock of 1250 gives 250.
        Long elapsedMs = System.currentTimeMillis() - startTimeMs;
        ErrorBody errorBody;
        if (!logDebugFlag) {
            String responseMessage = response.getResponseMessage();
            String statusCode = String.valueOf(response.getResponseCode());
            InputStream errorStream = response.getErrorStream();
            // getErrorStream can return null, and then errorText stays null.
            BufferedReader reader = errorStream != null
                    ? new BufferedReader(new InputStreamReader(errorStream, Charsets.UTF_8), 8192)
                    : null;
            String errorText;
            try {
                errorText = reader != null ? TextStreamsKt.readText(reader) : null;
            } catch (Throwable e) {
                // On a read failure the reader is closed with the error passed in, so a close
                // failure is attached to it and the original error is rethrown.
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(reader, e);
                }
            }
            // Closes the reader after a successful read; a null reader is skipped.
            CloseableKt.closeFinally(reader, null);
            errorBody = new ErrorBody(null, null, null, responseMessage, null, errorText, null, statusCode);
        } else {
            errorBody = null;
        }
        LogResponseDto responseDto = new LogResponseDto(responseCode, outcome, elapsedMs, errorBody);
        LogMetadataDto metadata = new LogMetadataDto(null, null, request, responseDto);
        LogEventDto event = new LogEventDto(source, metadata);
        LogMerchantDto merchant = new LogMerchantDto(environment, null);
        return new DLLogEvent(event, merchant);
    }
}
