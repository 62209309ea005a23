package com.pelvidor.trf;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int white = 2131034911;
        public static int black = 2131034146;
        public static int primary = 2131034877;
        public static int primary_dark = 2131034878;
        public static int accent = 2131034137;
        public static int primary_light = 2131034881;
        public static int splash_icon_background = 2131034900;
        public static int splash_background = 2131034897;
        public static int splash_drip_purple = 2131034899;
        public static int splash_drip_blue = 2131034898;
        public static int notification_color = 2131034875;
        public static int purple_200 = 2131034888;
        public static int purple_500 = 2131034889;
        public static int purple_700 = 2131034890;
        public static int teal_200 = 2131034907;
        public static int teal_700 = 2131034908;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_logo = 2131165304;
        public static int ic_update = 2131165366;
        public static int ic_launcher_background = 2131165355;
        public static int app_logo_background = 2131165305;
        public static int ic_notification = 2131165364;
        public static int drip_shape = 2131165342;
        public static int ic_launcher_foreground = 2131165356;
    }

    public static final class anim {
        private anim() {}
        public static int pulse_animation = 2130772012;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class raw {
        private raw() {}
        public static int splash_animation = 2131689474;
        public static int particle_splash_animation = 2131689473;
    }

    public static final class string {
        private string() {}
        public static int project_id = 2131755202;
        public static int google_crash_reporting_api_key = 2131755086;
        public static int google_storage_bucket = 2131755087;
        public static int gcm_defaultSenderId = 2131755083;
        public static int app_name = 2131755037;
        public static int google_api_key = 2131755084;
        public static int retry = 2131755203;
        public static int google_app_id = 2131755085;
        public static int loading = 2131755091;
        public static int allow = 2131755035;
        public static int error_loading = 2131755078;
        public static int notification_channel_name = 2131755194;
        public static int no_internet = 2131755192;
        public static int web_url = 2131755211;
        public static int update_server_url = 2131755212;
        public static int notification_permission_message = 2131755195;
        public static int default_notification_channel_id = 2131755074;
        public static int notification_permission_title = 2131755196;
        public static int deny = 2131755075;
        public static int notification_channel_description = 2131755193;
    }

    public static final class id {
        private id() {}
        public static int bottomDrip1 = 2131230820;
        public static int bottomDrip2 = 2131230821;
        public static int bottomDrip3 = 2131230822;
        public static int bottomDrip4 = 2131230823;
        public static int bottomDrip5 = 2131230824;
        public static int bottomDrip6 = 2131230825;

        public static int topDrip1 = 2131231215;
        public static int topDrip2 = 2131231216;
        public static int topDrip3 = 2131231217;
        public static int topDrip4 = 2131231218;
        public static int topDrip5 = 2131231219;
        public static int topDrip6 = 2131231220;
        public static int appDescription = 2131230802;
        public static int appName = 2131230804;
        public static int retryButton = 2131231103;
        public static int webView = 2131231249;
        public static int errorLayout = 2131230914;
        public static int errorText = 2131230915;
        public static int appLogo = 2131230803;
        public static int splashAnimation = 2131231153;
        public static int swipeRefreshLayout = 2131231176;

        public static int progressBar = 2131231095;
    }

    public static final class layout {
        private layout() {}
        public static int splash_screen = 2131427435;
        public static int activity_main = 2131427356;
    }

    public static final class style {
        private style() {}
        public static int Theme_App_Starting = 2131821074;
        public static int Theme_GamePlay = 2131821103;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int backup_rules = 2131951616;
    }
}
