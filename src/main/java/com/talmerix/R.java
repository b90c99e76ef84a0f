package com.talmerix;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;

        private color() {}
    }

    public static final class drawable {
        public static int avatar_1 = 0x7f040000;
        public static int avatar_2 = 0x7f040001;
        public static int avatar_3 = 0x7f040002;
        public static int avatar_4 = 0x7f040003;
        public static int avatar_5 = 0x7f040004;
        public static int avatar_6 = 0x7f040005;
        public static int avatar_7 = 0x7f040006;
        public static int avatar_8 = 0x7f040007;
        public static int ic_launcher_foreground = 0x7f04000e;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {}
    }

    public static final class style {
        public static int Theme_TalmeRix = 0x7f0a0009;

        private style() {}
    }
}
