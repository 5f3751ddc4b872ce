package com.galvadex.hgame.gp;

public final class R {

    public static final class color {
        public static int colorAccent = 2131034163;
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int colorWhite = 2131034166;

        private color() {
        }
    }

    public static final class drawable {
        public static int img_splash = 2131165400;
        public static int notification_icon = 2131165602;
        public static int splash = 2131165608;
        public static int status_bar_notification = 2131165609;

        private drawable() {
        }
    }

    public static final class layout {
        public static int customer_notitfication_layout = 2131427370;

        private layout() {
        }
    }

    public static final class id {
        public static int icon = 2131231151;
        public static int layout = 2131231198;
        public static int notification_main = 2131231325;
        public static int text = 2131231502;
        public static int title = 2131231524;

        private id() {
        }
    }

    public static final class mipmap {
        public static int hg_icon = 2131558400;
        public static int hg_icon_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int APP_ID = 2131755008;
        public static int WRITE_EXTERNAL_STORAGE = 2131755013;
        public static int app_name = 2131755043;
        public static int cancel = 2131755048;
        public static int confirm = 2131755098;
        public static int default_web_client_id = 2131755100;
        public static int extension_menu_camera_permission_guide = 2131755149;
        public static int extension_menu_micphone_permission_guide = 2131755150;
        public static int extension_menu_storage_permission_guide = 2131755151;
        public static int fb_login_protocol_scheme = 2131755157;
        public static int firebase_database_url = 2131755159;
        public static int gcm_defaultSenderId = 2131755160;
        public static int google_api_key = 2131755161;
        public static int google_app_id = 2131755162;
        public static int google_crash_reporting_api_key = 2131755163;
        public static int google_storage_bucket = 2131755164;
        public static int init_fail_des = 2131755175;
        public static int lilith_sdk_adjust_deeplink_host = 2131755273;
        public static int lilith_sdk_adjust_deeplink_pathPrefix = 2131755274;
        public static int lilith_sdk_adjust_deeplink_scheme = 2131755275;
        public static int lilith_sdk_app_id = 2131755286;
        public static int lilith_sdk_facebook_app_id = 2131755388;
        public static int lilith_sdk_facebook_client_token = 2131755389;
        public static int lilith_sdk_google_play_game_id = 2131755394;
        public static int project_id = 2131755578;
        public static int retry = 2131755581;
        public static int tips = 2131755637;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820553;
        public static int SplashTheme = 2131820860;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131951619;
        public static int network_security_config = 2131951623;

        private xml() {
        }
    }

    private R() {
    }
}
