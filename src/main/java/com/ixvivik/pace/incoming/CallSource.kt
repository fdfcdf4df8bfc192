/*
 * Defines two constants, FCM and JPUSH, forming a closed set of values.
 */
package com.ixvivik.pace.incoming

enum class CallSource {
    FCM, JPUSH
}
