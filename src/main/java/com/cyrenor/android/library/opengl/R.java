package com.cyrenor.android.library.opengl;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f07001f;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f02002a;
    }

    public static final class style {
        /**
         * Base application theme, dependent on API level.
         */
        public static final int AppBaseTheme = 0x7f090000;

        /**
         * Application theme.
         */
        public static final int AppTheme = 0x7f090001;

    }
}
