package com.sydalia.direct;

public final class R {

    private R() {
    }

}
