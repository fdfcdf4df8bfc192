// Stand-in for the JustIN mobile lock SDK (vendor SDK, not served by any public repository): only the members the
// app calls. The identifier of a tag of a digital key.
package com.oblevex.justinmobile.obscured;

public final class TagIdentifier {
    private final int value;

    public TagIdentifier(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagIdentifier && ((TagIdentifier) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("%02X", value);
    }
}
