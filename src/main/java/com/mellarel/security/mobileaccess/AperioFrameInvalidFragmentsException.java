package com.mellarel.security.mobileaccess;

/**
 * Invalid fragments of the Aperio BLE framing (AperioBleDefragmenter).
 */
class AperioFrameInvalidFragmentsException extends FrameInvalidFragmentsException {
    AperioFrameInvalidFragmentsException(String message) {
        super(message);
    }
}
