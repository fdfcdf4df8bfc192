package com.selmerex.enums;

/**
 * The kind of a message shown to the user; value is the name the JS side receives.
 */
public enum MessageType {
    ERROR("error"),
    LOADING("loading"),
    INFORMATION("information"),
    SUCCESS("success");

    public final String value;

    MessageType(String value) {
        this.value = value;
    }
}
