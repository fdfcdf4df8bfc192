package com.zenvilio;

public final class R {
    private R() {}
}
