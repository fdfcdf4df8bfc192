package com.common;

public final class R {
    private R() {
    }

    public static final class font {
        public static int universal_sans_display_bold_700 = 2131296267;
        public static int universal_sans_display_light_300 = 2131296268;
        public static int universal_sans_display_medium_500 = 2131296269;
        public static int universal_sans_display_regular_400 = 2131296270;
        public static int universal_sans_display_thin_100 = 2131296271;

        private font() {
        }
    }

    public static final class id {
        public static int appSwitcherFragment = 2131361931;

        private id() {
        }
    }

    public static final class layout {
        public static int app_switcher_fragment = 2131558457;

        private layout() {
        }
    }

    public static final class string {
        public static int hello_blank_fragment = 2131952037;

        private string() {
        }
    }
}
