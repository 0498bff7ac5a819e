package io.tortevia.mobility.bridge;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int icon_bg = 0x7f030004;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_live_notification = 0x7f050006;
        public static int tortevia_logo = 0x7f050014;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
        public static int ic_launcher_round = 0x7f090002;
    }
    public static final class style {
        private style() {}
        public static int TorteviaTheme = 0x7f0b0000;
    }
}
