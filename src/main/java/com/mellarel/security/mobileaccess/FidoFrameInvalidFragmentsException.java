package com.mellarel.security.mobileaccess;

/**
 * Invalid fragments of the FIDO U2F-style framing (FidoU2fDefragmenter).
 */
class FidoFrameInvalidFragmentsException extends FrameInvalidFragmentsException {
    FidoFrameInvalidFragmentsException(String message) {
        super(message);
    }
}
