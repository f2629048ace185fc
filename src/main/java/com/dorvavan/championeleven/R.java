package com.dorvavan.championeleven;

public final class R {
    private R() {}
    public static final class color {
        public static int black = 2131034145;
        public static int colorAccent = 2131034163;
        public static int colorPrimary = 2131034164;
        public static int colorPrimaryDark = 2131034165;
        public static int purple_200 = 2131034333;
        public static int purple_500 = 2131034334;
        public static int purple_700 = 2131034335;
        public static int teal_200 = 2131034349;
        public static int teal_700 = 2131034350;
        public static int white = 2131034355;
        private color() {}
    }
    public static final class dimen {
        public static int activity_horizontal_margin = 2131099727;
        public static int activity_vertical_margin = 2131099728;
        public static int buy_button_height = 2131099732;
        public static int buy_button_min_width = 2131099733;
        public static int buy_button_width = 2131099734;
        public static int margin_large = 2131099823;
        public static int margin_xlarge = 2131099824;
        public static int padding_small = 2131100008;
        public static int price_option_size = 2131100009;
        private dimen() {}
    }
    public static final class drawable {
        public static int buy_with_googlepay_button_content = 2131165287;
        public static int firebase_auth_120dp = 2131165336;
        public static int googlepay_button_background_image = 2131165339;
        public static int googlepay_button_content = 2131165340;
        public static int googlepay_button_no_shadow_background = 2131165341;
        public static int googlepay_button_no_shadow_background_image = 2131165342;
        public static int googlepay_button_overlay = 2131165343;
        public static int ic_launcher_background = 2131165344;
        public static int ic_launcher_foreground = 2131165345;
        public static int ic_stat_ic_notification = 2131165350;
        public static int shape_round_corner_white = 2131165391;
        private drawable() {}
    }
    public static final class id {
        public static final int buttonFacebookLogin = 2131230820;
        public static final int tv_cancel = 2131231139;
        public static final int tv_google = 2131231140;
        private id() {}
    }
    public static final class layout {
        public static int activity_splash = 2131427356;
        public static int dialog_choose_account = 2131427383;
        private layout() {}
    }
    public static final class mipmap {
        public static int bg_splash = 2131492864;
        public static int ic_launcher = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
        public static int splash = 2131492868;
        private mipmap() {}
    }
    public static final class string {
        public static int account_disabled = 2131689500;
        public static int adjust_app_token = 2131689501;
        public static int anonymous_linking_failed = 2131689503;
        public static int anonymous_sign_in = 2131689504;
        public static int anonymous_tip = 2131689505;
        public static int anonymous_upgrade_merge_conflict = 2131689506;
        public static int app_name = 2131689507;
        public static int area = 2131689509;
        public static int bind_account_tip = 2131689513;
        public static int buy_with_googlepay_button_content_description = 2131689515;
        public static int cancel = 2131689516;
        public static int channel_id = 2131689517;
        public static int checkout_item_description = 2131689524;
        public static int default_notification_channel_id = 2131689571;
        public static int default_notification_channel_name = 2131689572;
        public static int default_web_client_id = 2131689573;
        public static int desc_anonymous_upgrade = 2131689574;
        public static int desc_auth = 2131689575;
        public static int desc_firestore = 2131689576;
        public static int desc_firestore_paging = 2131689577;
        public static int desc_realtime_database = 2131689578;
        public static int desc_realtime_database_paging = 2131689579;
        public static int desc_storage = 2131689580;
        public static int error_user_disabled = 2131689588;
        public static int facebook_app_id = 2131689592;
        public static int facebook_application_id = 2131689593;
        public static int facebook_client_token = 2131689594;
        public static int facebook_login_protocol_scheme = 2131689595;
        public static int fb_login_protocol_scheme = 2131689599;
        public static int fcm_message = 2131689601;
        public static int firebase_database_url = 2131689602;
        public static int game_version_id = 2131689605;
        public static int gateway_replace_name_example = 2131689607;
        public static int gcm_defaultSenderId = 2131689608;
        public static int google_api_key = 2131689609;
        public static int google_app_id = 2131689610;
        public static int google_crash_reporting_api_key = 2131689611;
        public static int google_storage_bucket = 2131689612;
        public static int googlepay_button_content_description = 2131689613;
        public static int googlepay_status_unavailable = 2131689614;
        public static int is_exit = 2131689620;
        public static int launch_auth_ui = 2131689622;
        public static int login_again = 2131689623;
        public static int mini_id = 2131689627;
        public static int msg_subscribe_failed = 2131689628;
        public static int no = 2131689665;
        public static int no_internet_connection = 2131689666;
        public static int no_network_error = 2131689668;
        public static int ok = 2131689669;
        public static int payments_show_name = 2131689678;
        public static int paymod = 2131689679;
        public static int project_id = 2131689680;
        public static int requestUrl = 2131689686;
        public static int resolve_merge_conflict = 2131689688;
        public static int sign_in_cancelled = 2131689691;
        public static int sign_out = 2131689692;
        public static int sure = 2131689698;
        public static int sure_version = 2131689699;
        public static int swich_account_success = 2131689700;
        public static int title_anonymous_upgrade = 2131689702;
        public static int title_auth_activity = 2131689703;
        public static int title_firestore_activity = 2131689704;
        public static int title_firestore_paging_activity = 2131689705;
        public static int title_realtime_database_activity = 2131689706;
        public static int title_realtime_database_paging_activity = 2131689707;
        public static int title_storage_activity = 2131689708;
        public static int un_bind_account_tip = 2131689709;
        public static int unknown_error = 2131689710;
        public static int useObb = 2131689711;
        public static int version_info = 2131689712;
        public static int yes = 2131689716;
        private string() {}
    }
    public static final class style {
        public static int SelreriaAppTheme = 2131755010;
        public static int AppTheme = 2131755017;
        public static int BaseAppTheme = 2131755234;
        public static int Dialog_FS = 2131755238;
        public static int SplashStyle = 2131755316;
        public static int Theme_QwzlMiniAppJapan = 2131755494;
        public static int activityAnimation = 2131755726;
        public static int custom_dialog = 2131755735;
        private style() {}
    }
    public static final class xml {
        public static int network_security_config = 2131886082;
        private xml() {}
    }
}
