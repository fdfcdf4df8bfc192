package com.quanetro;

public final class R {
    private R() {
    }

}
