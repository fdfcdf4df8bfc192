/*
 * Lists three selfie poses, each carrying a lowercase string value.
 */
package com.jalrador.sdk2.inquiry.tracking.model

internal enum class SelfiePoseType(val value: String) {
    LEFT("left"),
    RIGHT("right"),
    CENTER("center")
}
