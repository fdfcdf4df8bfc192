package com.melnovex;

public final class R {

    private R() {
    }
}
