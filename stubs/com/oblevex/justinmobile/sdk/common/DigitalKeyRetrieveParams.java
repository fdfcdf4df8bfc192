// Stand-in for the JustIN mobile lock SDK (vendor SDK, not served by any public repository): only the members the
// app calls. What the lock asks for when it wants the phone's key.
package com.oblevex.justinmobile.sdk.common;

public final class DigitalKeyRetrieveParams {
}
