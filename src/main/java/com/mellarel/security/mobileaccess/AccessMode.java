package com.mellarel.security.mobileaccess;

import java.util.Locale;

/**
 * The current access mode.
 */
public enum AccessMode implements StringValueConvertible {
	/** Normal access. */
	ACCESS(0),
	/** Access with a challenge. */
	CHALLENGE(1),
	/** We're currently running a mobile evacuation. */
	EVAC(2),
	/** Cardholder lookup mode. */
	SEARCH(3);

	/* The raw value of this mode */
	private final int mValue;

	AccessMode(int value) {
		this.mValue = value;
	}

	/**
	 * Value of this result.
	 *
	 * @return Value of the result.
	 */
	public int getValue(){
		return mValue;
	}

	/**
	 * Lookup enum from a value.
	 *
	 * @param value Enum raw value.
	 * @return Enum value, or {@code null} for invalid values.
	 */
	public static AccessMode parse(int value){
		// Values outside 0 to 3 give null.
		for (AccessMode mode : AccessMode.values()) {
			if (mode.mValue == value){
				return mode;
			}
		}

		return null;
	}

	@Override
	public String stringValue() {
		switch(this){
			case ACCESS:    return "access";
			case CHALLENGE: return "accessWithChallenge";
			case EVAC:      return "mobileEvacuation";
			case SEARCH:    return "cardholderLookup";
		}

		// Reached only if a constant lacks a case above. Java needs a return or a throw after the
		// switch.
		throw new FatalError(String.format(Locale.US, "Impossible value %d for AccessMode", mValue));
	}

	@Override
	public String toString() {
		// Logging shows the same text as stringValue(), for example "accessWithChallenge" for
		// CHALLENGE.
		return stringValue();
	}
}
