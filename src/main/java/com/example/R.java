package com.example;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int purple_200 = 2131034199;
        public static int purple_500 = 2131034200;
        public static int purple_700 = 2131034201;
        public static int teal_200 = 2131034214;
        public static int teal_700 = 2131034215;
        public static int white = 2131034220;
    }
    public static final class drawable {
        private drawable() {}
        public static int comoptisign_logo_1779802517527 = 2131165291;
        public static int ic_launcher_background = 2131165300;
        public static int ic_launcher_foreground = 2131165301;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131623964;
        public static int gcm_defaultSenderId = 2131623995;
        public static int google_api_key = 2131623996;
        public static int google_app_id = 2131623997;
        public static int google_crash_reporting_api_key = 2131623998;
        public static int google_storage_bucket = 2131623999;
        public static int legal_disclaimer = 2131624002;
        public static int privacy_policy_title = 2131624062;
        public static int project_id = 2131624063;
    }
    public static final class style {
        private style() {}
        public static int Theme_MyApplication = 2131689743;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int file_paths = 2131820546;
    }
}
