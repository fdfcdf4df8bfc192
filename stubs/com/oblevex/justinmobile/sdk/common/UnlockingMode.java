// Stand-in for the JustIN mobile lock SDK (vendor SDK, not served by any public repository): only the members the
// app calls.
package com.oblevex.justinmobile.sdk.common;

public enum UnlockingMode {
    STANDARD_MODE,
    OFFICE_MODE
}
