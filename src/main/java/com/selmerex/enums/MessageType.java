package com.selmerex.enums;

/**
 * Kind of a toast sent to JS (the "type" of a badgeToast event).
 */
public enum MessageType {

    ERROR("error"),
    LOADING("loading"),
    INFORMATION("information"),
    SUCCESS("success");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    /**
     * The name JS knows the kind by.
     */
    public String getValue() {
        return value;
    }

}
