package com.selmerex;

/**
 * This class is supporting functionality providing definitions for resources that
 * are used in this implementation.
 */
@SuppressWarnings("hiding")
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }
        public static int error_mobile_badge_os_not_supported = 2131951910;
        public static int error_mobile_badge_bluetooth_not_supported = 2131951903;

        // region MobileBadge error messages
        /**
         * Message displayed to the user when it is detected that bluetooth is turned off.
         */
        public static int error_mobile_badge_enable_bluetooth = 2131951905;

        /**
         * Message displayed to the user when it is detected that location is turned off.
         */
        public static int error_mobile_badge_enable_location = 2131951906;

        /**
         * Message displayed to the user when it is detected that we have been denied permission
         * to retrieve the user's location.
         */
        public static int error_mobile_badge_grant_location_permission = 2131951908;

        /**
         * Message displayed to the user when it is detected that biometrics are required to be set up.
         */
        public static int error_mobile_badge_biometrics_required = 2131951902;

        /**
         * Message displayed to the user when the invitation is missing.
         */
        public static int error_mobile_badge_missing_invitation = 2131951909;

        /**
         * Message displayed to the user when detecting that credentials are missing.
         */
        public static int error_mobile_badge_credentials_missing = 2131951904;
        /**
         * Message displayed to the user when requesting access fails.
         */
        public static int error_mobile_badge_requesting_access = 2131951913;

        /**
         * Message displayed to the user when removing access fails.
         */
        public static int error_mobile_badge_removing_access = 2131951912;

        /**
         * Message displayed to the user when registering by enabling access.
         */
        public static int error_mobile_badge_register_by_enabling_access = 2131951911;

        /**
         * Message displayed to the user when enumerating the actions of a reader fails.
         */
        public static int error_mobile_badge_enumerating_actions = 2131951907;

        /**
         * Message displayed to the user when a passcode has to be set.
         */
        public static  int error_mobile_badge_set_passcode = 2131951915;

        /**
         * Message displayed to the user when opening a Salto door.
         */
        public static int error_mobile_badge_salto_door = 2131951914;
        // endregion

        public static int button_mobile_badge_cancel = 2131951695;
        public static int button_mobile_badge_fingerprint = 2131951696;
        public static int button_mobile_badge_passcode = 2131951697;
        public static int text_mobile_badge_action_denied = 2131952881;
        public static int text_mobile_badge_action_granted = 2131952882;
        public static int text_mobile_badge_attempting_salto_door = 2131952883;
        public static int text_mobile_badge_no_actions_available = 2131952884;
        public static int text_mobile_badge_salto_door_found = 2131952885;
        public static int text_mobile_badge_salto_door_unlocked = 2131952886;
        public static int text_mobile_badge_salto_scan_failed = 2131952887;
        public static int text_mobile_badge_select_auth_method = 2131952888;
    }
}
