package com.mellarel.security.mobileaccess;

interface DesfireFunction<T, R> {
    R apply(T value);
}
