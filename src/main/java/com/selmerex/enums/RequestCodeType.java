/*
 * Pairs each request kind with a fixed integer code, read through getValue.
 */
package com.selmerex.enums;

public enum RequestCodeType {

    ENABLE_BLUETOOTH(0);

    private final int value;

    RequestCodeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
