/*
 * A callback that receives either a plain text message or a log event payload.
 */
package com.sydalia.direct.internal;

public interface ResultListener {

    void onMessage(String message);

    void onPayload(DLLogEvent payload);
}
