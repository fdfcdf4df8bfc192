/*
 * Supplies the settings of the current session and accepts log events to handle.
 */
package com.sydalia.direct.internal;

public interface SessionHandler {

    Settings2 currentSession();

    void handleEvent(DLLogEvent request);

}
