package com.mellarel.security.fidoauthenticators;

/**
 * A mutable holder, so lambdas can set a value declared outside them.
 */
class Ref<T> {
    private T mValue;

    Ref(T value) {
        mValue = value;
    }

    T get() {
        return mValue;
    }

    void set(T value) {
        mValue = value;
    }
}
