package com.mellarel.security.fidoauthenticators;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_ggl_pin_circle = 2131231311;
        public static int ic_ggl_pin_circle_fill = 2131231312;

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
        public static int activity_fido_host = 2131558407;
        public static int ggl_activity_translucent = 2131558507;
        public static int ggl_pin_keypad_code_item = 2131558509;
        public static int ggl_pin_screen = 2131558510;

        private layout() {
        }
    }

    public static final class string {
        public static int cancel = 2131951708;
        public static int ggl_pin_create = 2131952015;
        public static int ggl_pin_enter = 2131952016;
        public static int ggl_pin_verify = 2131952017;

        private string() {
        }
    }
}
