/*
 * A single-method function that maps a value of A to B.
 */
package com.mellarel.security.mobileaccess;

interface DesfireFunction<A, B> {
    B apply(A value);
}
