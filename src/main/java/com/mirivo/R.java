package com.mirivo;

public final class R {
    private R() {
    }
}
