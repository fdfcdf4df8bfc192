/*
 * Produces an array of the requested number of random bytes.
 */
package com.mellarel.security.mobileaccess;

interface RandomByteGenerator {
    byte[] generate(int amount);
}
