package com.meldenix.ccd.sdk;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher =2131231315;
        private drawable() {
        }
    }

    public static final class string{
        public static int app_name = 2131951664;
        private string() {
        }
    }

    public static final class style{
        public static int AppBaseTheme =  2132017295;
        public static int AppTheme =  2132017296;
        private style() {
        }
    }
}
