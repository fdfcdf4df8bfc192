package com.mellarel.security.mobileaccess;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ggl_foreground_notification_color = 2131099790;
        public static int ggl_pin_keypad_background = 2131099791;
        public static int ggl_pin_keypad_foreground = 2131099792;

        private color() {
        }
    }

    public static final class dimen {
        public static int ggl_dimens_pin_cancel = 2131165400;
        public static int ggl_dimens_pin_description = 2131165401;
        public static int ggl_dimens_pin_keypad_number = 2131165402;
        public static int ggl_dimens_pin_title = 2131165403;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int ic_ggl_fingerprint_error = 2131231306;
        public static int ic_ggl_fingerprint_success = 2131231307;
        public static int ic_ggl_mobile_access_scanning_icon = 2131231308;
        public static int ic_ggl_pin_backspace = 2131231309;
        public static int ic_ggl_pin_cancel = 2131231310;
        public static int ic_ggl_pin_circle = 2131231311;
        public static int ic_ggl_pin_circle_fill = 2131231312;
        public static int ic_ggl_pin_ripple = 2131231313;

        private drawable() {
        }
    }

    public static final class id {
        public static int ggl_host_activity_fragment_container = 2131362393;
        public static int ggl_pin_backspace = 2131362394;
        public static int ggl_pin_cancel = 2131362395;
        public static int ggl_pin_description = 2131362396;
        public static int ggl_pin_feedback = 2131362397;
        public static int ggl_pin_keypad = 2131362398;
        public static int ggl_pin_keypad_code = 2131362399;
        public static int ggl_pin_title = 2131362400;

        private id() {
        }
    }

    public static final class layout {
        public static int ggl_activity_translucent = 2131558507;
        public static int ggl_pin_keypad = 2131558508;
        public static int ggl_pin_keypad_code_item = 2131558509;
        public static int ggl_pin_screen = 2131558510;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_ggl_fingerprint = 2131755008;
        public static int ic_ggl_mobile_access_sdk = 2131755009;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int asmdescriptors = 2131886081;
        public static int mfac_config = 2131886085;

        private raw() {
        }
    }

    public static final class string {
        public static int ggl_aperio_2fa_description = 2131952001;
        public static int ggl_aperio_2fa_title = 2131952002;
        public static int ggl_foreground_notification_title = 2131952003;
        public static int ggl_legacy_nnl_silent_authenticator_description = 2131952004;
        public static int ggl_legacy_nnl_silent_authenticator_title = 2131952005;
        public static int ggl_mobilecredential_authenticate_message = 2131952006;
        public static int ggl_mobilecredential_authenticate_title = 2131952007;
        public static int ggl_mobilecredential_register_message = 2131952008;
        public static int ggl_mobilecredential_register_title = 2131952009;
        public static int ggl_nfc_aid_description = 2131952010;
        public static int ggl_nfc_service_description = 2131952011;
        public static int ggl_open_notification_message = 2131952012;
        public static int ggl_open_notification_title = 2131952013;
        public static int ggl_pin_back = 2131952014;
        public static int ggl_pin_create = 2131952015;
        public static int ggl_pin_enter = 2131952016;
        public static int ggl_pin_verify = 2131952017;
        public static int ggl_unlock_notification_message = 2131952018;
        public static int ggl_unlock_notification_title = 2131952019;

        private string() {
        }
    }

    public static final class style {
        public static int GGL_Keypad_Buttons = 2132017636;
        public static int GGL_Theme_Transparent = 2132017637;

        private style() {
        }
    }

    public static final class xml {
        public static int ggl_apdu_service = 2132148229;

        private xml() {
        }
    }
}
