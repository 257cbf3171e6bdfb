package com.cylenex.portal;

public final class R {

    private R() { }

    public static final class id {
        private id() { }
        public static int main = 0x7f0800f4;
    }

    public static final class xml {
        private xml() { }
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int update_paths = 0x7f130002;
    }

    public static final class color {
        private color() { }
        public static int ic_launcher_background = 0x7f05006b;
        public static int black = 0x7f050021;
        public static int white = 0x7f0502f4;
    }

    public static final class layout {
        private layout() { }
        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_foreground = 0x7f0700a7;
        public static int ic_launcher_background = 0x7f0700a6;
    }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f10001c;
        public static int gcm_defaultSenderId = 0x7f100047;
        public static int google_api_key = 0x7f100050;
        public static int google_app_id = 0x7f100051;
        public static int google_crash_reporting_api_key = 0x7f100052;
        public static int google_storage_bucket = 0x7f100053;
        public static int project_id = 0x7f1000b8;
    }

    public static final class style {
        private style() { }
        public static int Base_Theme_CyleNexCompany = 0x7f110059;
        public static int Theme_CyleNexCompany = 0x7f110228;
    }
}
