package com.mellarel.security.mobileaccess;

/**
 * Fragments arrived that do not make up a valid frame.
 */
class FrameInvalidFragmentsException extends Exception {
    FrameInvalidFragmentsException(String message) {
        super(message);
    }
}
