/*
 * Actions that can be requested from a reader, each mapped by stringValue to a camelCase name such
 * as armMode1.
 */
package com.mellarel.security.mobileaccess;

public enum ReaderActionType implements StringValueConvertible {
    REQUEST_ACCESS, ENUMERATE, ARM, DISARM, MODE1, MODE2, SCHEDULE, ARM_MODE1, ARM_MODE2, DISARM_MODE1, DISARM_MODE2, OUTPUT;

    @Override
    public String stringValue() {
        switch (this) {
        case REQUEST_ACCESS: return "requestAccess";
        case ENUMERATE: return "enumerate";
        case ARM: return "arm";
        case DISARM: return "disarm";
        case MODE1: return "mode1";
        case MODE2: return "mode2";
        case SCHEDULE: return "schedule";
        case ARM_MODE1: return "armMode1";
        case ARM_MODE2: return "armMode2";
        case DISARM_MODE1: return "disarmMode1";
        case DISARM_MODE2: return "disarmMode2";
        case OUTPUT: return "output";
        // Unreachable for the current constants; a constant added without its own case would throw
        // FatalError only when its string is first requested.
        default: throw new FatalError("Impossible value for " + ReaderActionType.class.getSimpleName() + " enum");
        }
    }
}
