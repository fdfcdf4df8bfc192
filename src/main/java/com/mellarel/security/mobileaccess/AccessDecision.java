package com.mellarel.security.mobileaccess;

import java.util.Locale;

/**
 * The decision of the server to allow or deny a cardholder access.
 */
public enum AccessDecision implements StringValueConvertible {
	/** Require second authentication. */
	WITH_DUAL_AUTH(5),
	/** Require us to add an escort. */
	WITH_ESCORT(4),
	/** Allow access but they shouldn't be passing back. */
	GRANTED_WITH_PASSBACK(3),
	/** Allow access but a competency is missing. */
	GRANTED_WITH_COMPETENCIES(2),
	/** Allow access. */
	GRANTED(1),
	/** Either complete or unknown. */
	UNKNOWN(0),
	/** Deny access because of zone access group. */
	DENIED_ZONE(-1),
	/** Deny access because of zone time. */
	DENIED_ZONE_TIME(-2),
	/** Deny access because the cardholder is not recognised. */
	DENIED_AUTH(-3),
	/** Deny access except lockdown access. */
	DENIED_LOCKDOWN(-4),
	/** Deny access because the cardholder has no access to the lift floor. */
	DENIED_LIFT(-5),
	/** Deny access due to missing at least one competency. */
	DENIED_COMPETENCY(-6),
	/** Deny access due to missing all competencies. */
	DENIED_COMPETENCIES(-7),
	/** Deny access because the cardholder is not part of the dual auth access group. */
	DENIED_DUAL_AUTH(-8),
	/** Deny access because the second user in dual auth does not belong to the access group. */
	DENIED_SECOND_DUAL_AUTH(-9),
	/** Deny access because the account does not have the correct escort rights. */
	DENIED_NOT_ESCORT(-10),
	/** Deny access because there is multiple visitors in tailgating zone. */
	DENIED_TAILGATING_VISITORS(-11),
	/** Deny access because of passback. */
	DENIED_PASSBACK(-12),
	/** Deny access because of tailgating. */
	DENIED_TAILGATING(-13),
	/** Deny access because the first dual auth mobile is repeated. */
	DENIED_DUAL_AUTH_REPEAT(-14),
	/** Deny access by challenge request. */
	DENIED_CHALLENGE(-15),
	/** Deny access because mobile is not supported. */
	DENIED_MOBILE_NOT_SUPPORTED(-16),
	/** Deny access because cardholder cannot disarm zone. */
	DENIED_CANT_SET_ALARM(-17),
	/** Deny access for any unexpected reason. */
	DENIED_UNEXPECTED(-64);


	/**
	 * Positive values grant access or ask for more steps, 0 is unknown or complete, and negative
	 * values are denials. Values -18 to -63 are not used.
	 */
	private final int mValue;

	AccessDecision(int value) {
		this.mValue = value;
	}

	/**
	 * Value of this result.
	 *
	 * @return Value of the result.
	 */
	public int getValue() {
		return mValue;
	}


	/**
	 * Lookup enum from a value.
	 *
	 * @param value Enum raw value.
	 * @return Enum value, or {@code null} for invalid values.
	 */
	public static AccessDecision parse(int value) {
		// Scans every constant in turn. A value outside the listed set, such as -20, gives null
		// rather than an exception.
		for (AccessDecision mode : AccessDecision.values()) {
			if (mode.mValue == value) {
				return mode;
			}
		}

		return null;
	}

	@Override
	public String toString() {
		// UNKNOWN shows as "Completed" here but as "unknown" from stringValue(), so the two texts
		// are not interchangeable.
		switch (this) {
			case WITH_DUAL_AUTH: return "Second authentication required for access";
			case WITH_ESCORT: return "Escort or further visitors required for access";
			case GRANTED_WITH_PASSBACK: return "Granted: Shouldn't have passed back";
			case GRANTED_WITH_COMPETENCIES: return "Granted: Competency warning";
			case GRANTED: return "Granted";
			case UNKNOWN: return "Completed";
			case DENIED_ZONE: return "Denied: User does not have access to this zone";
			case DENIED_ZONE_TIME: return "Denied: User does not have access to this zone at this time";
			case DENIED_AUTH: return "Denied: Cardholder not recognised";
			case DENIED_LOCKDOWN: return "Denied: User does not have access during lockdown";
			case DENIED_LIFT: return "Denied: User does not have access to lift floor";
			case DENIED_COMPETENCY: return "Denied: User is missing at least one competency";
			case DENIED_COMPETENCIES: return "Denied: User is missing all competencies";
			case DENIED_DUAL_AUTH: return "Denied: User is not part of the dual auth access group";
			case DENIED_SECOND_DUAL_AUTH:
				return "Denied: Second dual auth user is not part of the access group";
			case DENIED_NOT_ESCORT:
				return "Denied: User does not have the right to escort the visitor that attempted access";
			case DENIED_TAILGATING_VISITORS:
				return "Denied: Multiple visitors are not supported with anti-tailgating enabled";
			case DENIED_PASSBACK: return "Denied: Passback not allowed";
			case DENIED_TAILGATING: return "Denied: User shouldn't have tailgated";
			case DENIED_DUAL_AUTH_REPEAT: return "Denied: Dual auth failed because the same mobile was used";
			case DENIED_CHALLENGE: return "Denied: Challenge operator denied access";
			case DENIED_MOBILE_NOT_SUPPORTED: return "Denied: Mobile not supported";
			case DENIED_CANT_SET_ALARM: return "Denied: User cannot disarm alarm zone";
			case DENIED_UNEXPECTED: return "Denied: Unexpected";
			// Every constant has a case, so this is reached only if a constant is added without
			// one.
			default: throw new FatalError(String.format(Locale.US, "Impossible value %d for AccessDecision", mValue));
		}
	}

	@Override
	public String stringValue() {
		switch (this) {
			case WITH_DUAL_AUTH: return "withDualAuth";
			case WITH_ESCORT: return "withEscort";
			case GRANTED_WITH_PASSBACK: return "grantedWithPassback";
			case GRANTED_WITH_COMPETENCIES: return "grantedWithCompetencies";
			case GRANTED: return "granted";
			case UNKNOWN: return "unknown";
			case DENIED_ZONE: return "deniedZone";
			case DENIED_ZONE_TIME: return "deniedZoneTime";
			case DENIED_AUTH: return "deniedAuth";
			case DENIED_LOCKDOWN: return "deniedLockdown";
			case DENIED_LIFT: return "deniedLift";
			case DENIED_COMPETENCY: return "deniedCompetency";
			case DENIED_COMPETENCIES: return "deniedCompetencies";
			case DENIED_DUAL_AUTH: return "deniedDualAuth";
			case DENIED_SECOND_DUAL_AUTH: return "deniedSecondDualAuth";
			case DENIED_NOT_ESCORT: return "deniedNotEscort";
			case DENIED_TAILGATING_VISITORS: return "deniedTailgatingVisitors";
			case DENIED_PASSBACK: return "deniedPassback";
			case DENIED_TAILGATING: return "deniedTailgating";
			case DENIED_DUAL_AUTH_REPEAT: return "deniedDualAuthRepeat";
			case DENIED_CHALLENGE: return "deniedChallenge";
			case DENIED_MOBILE_NOT_SUPPORTED: return "deniedMobileNotSupported";
			case DENIED_CANT_SET_ALARM: return "deniedCantSetAlarm";
			case DENIED_UNEXPECTED: return "deniedUnexpected";
			// Unlike toString(), a missing case here falls back to "unknownStatus" instead of
			// throwing.
			default: return "unknownStatus";
		}
	}
}
