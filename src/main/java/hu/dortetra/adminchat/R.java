package hu.dortetra.adminchat;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int mmx_bg = 2130837519;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_call_answer_white_48 = 2130968603;

        public static int ic_launcher_monochrome = 2130968606;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int adminchat_splash_logo = 2131230720;

        public static int ic_launcher = 2131230721;

        public static int ic_launcher_foreground = 2131230722;

        public static int ic_launcher_round = 2131230723;
    }

    public static final class raw {
        private raw() {}

        public static int adminchat_chirpmessenger_csippanas_kozeli = 2131296256;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131361793;

        public static int caller_is_calling = 2131361801;

        public static int gcm_defaultSenderId = 2131361821;

        public static int google_api_key = 2131361822;

        public static int google_app_id = 2131361823;

        public static int google_crash_reporting_api_key = 2131361824;

        public static int google_storage_bucket = 2131361825;

        public static int incoming_call = 2131361826;

        public static int project_id = 2131361827;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131427328;

        public static int AppTheme_Starting = 2131427329;

        public static int IncomingCallTheme = 2131427337;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131558400;

        public static int file_paths = 2131558401;
    }
}
