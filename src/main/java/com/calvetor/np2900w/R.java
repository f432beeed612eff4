package com.calvetor.np2900w;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int mtc_launch = 0x7f050040;
    }

    public static final class drawable {
        private drawable() {}
        public static int duplex_hand = 0x7f07005e;
        public static int duplex_point = 0x7f07005f;
        public static int ic_launcher_bg = 0x7f070066;
        public static int ic_launcher_fg = 0x7f070067;
        public static int mtc_logo = 0x7f070068;
        public static int splash_blank = 0x7f070076;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_Np2900w_Starting = 0x7f0e010d;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;
        public static int printservice = 0x7f100002;
    }
}
