package com.evlato;

public final class R {
    private R() {}
}
