package com.talsazo.wenyuan.liqing;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int arkuix = 0x7f010000;
        public static final int ic_stat_ledger = 0x7f010001;
        public static final int wenyuan_bg = 0x7f010002;
        public static final int wenyuan_fg = 0x7f010003;
        public static final int wenyuan_icon = 0x7f010004;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f020000;
        public static final int ic_launcher_round = 0x7f020001;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 0x7f030000;

        private string() {
        }
    }
}
