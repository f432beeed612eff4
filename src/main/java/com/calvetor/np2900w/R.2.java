package com.calvetor.np2900w;

public final class R {
    private R() {
    }

    public static final class color {
        public static int mtc_launch = 2131034176;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_bg = 2131165284;
        public static int ic_launcher_fg = 2131165285;
        public static int mtc_logo = 2131165286;
        public static int splash_blank = 2131165300;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_Np2900w_Starting = 2131624205;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int printservice = 2131755010;

        private xml() {
        }
    }
}
