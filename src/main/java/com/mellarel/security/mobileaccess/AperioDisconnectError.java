package com.mellarel.security.mobileaccess;

/**
 * Disconnect reasons particular to Aperio locks.
 */
abstract class AperioDisconnectError extends DisconnectError {

    /** The lock sent no data in time. */
    static class Timeout extends AperioDisconnectError {
    }
}
