package com.elverio.participant;

/**
 * Resource ids.
 */
public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        /** drawable/splash_screen */
        public static int splash_screen = 0x7f030003;

        /** drawable/ic_launcher_foreground_art */
        public static int ic_launcher_foreground_art = 0x7f030001;

        /** drawable/ic_launcher_foreground */
        public static int ic_launcher_foreground = 0x7f030000;

        /** drawable/launcher_icon_background */
        public static int launcher_icon_background = 0x7f030002;
    }

    public static final class mipmap {
        private mipmap() {}

        /** mipmap/ic_launcher */
        public static int ic_launcher = 0x7f060000;

        /** mipmap/ic_launcher_round */
        public static int ic_launcher_round = 0x7f060001;
    }

    public static final class style {
        private style() {}

        /** style/AppTheme */
        public static int AppTheme = 0x7f090000;
    }

    public static final class color {
        private color() {}

        /** color/splash_background */
        public static int splash_background = 0x7f020000;
    }
}
