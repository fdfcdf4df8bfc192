package com.mellarel.security.mobileaccess;

/**
 * No transition is registered for an event in the current state.
 */
class StateTransitionDoesNotExistException extends Exception {
    StateTransitionDoesNotExistException(String state, String event) {
        super("No transition from " + state + " on " + event);
    }
}
