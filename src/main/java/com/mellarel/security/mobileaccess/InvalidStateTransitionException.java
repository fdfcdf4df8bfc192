package com.mellarel.security.mobileaccess;

/**
 * A transition was registered twice for the same state and event.
 */
class InvalidStateTransitionException extends Exception {
    InvalidStateTransitionException(String toState, String fromState, String event) {
        super("Transition from " + fromState + " on " + event + " is already registered (to " + toState + ")");
    }
}
