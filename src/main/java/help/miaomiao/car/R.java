package help.miaomiao.car;

public final class R {

    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int alert_color = 2131034140;
        public static int background = 2131034143;
        public static int primary = 2131035037;
        public static int primary_dark = 2131035038;
        public static int status_active = 2131035053;
        public static int status_inactive = 2131035054;
        public static int surface = 2131035055;
        public static int text_primary = 2131035062;
        public static int text_secondary = 2131035063;

        private color() {}
    }

    public static final class id {
        public static int action_about = 2131230772;
        public static int action_autostart_settings = 2131230773;
        public static int action_privacy_policy = 2131230790;
        public static int action_upload_log = 2131230792;
        public static int bottom_bar = 2131230825;
        public static int btn_agree = 2131230830;
        public static int btn_back = 2131230831;
        public static int btn_disagree = 2131230832;
        public static int btn_more = 2131230833;
        public static int btn_pano_front = 2131230834;
        public static int btn_pano_left = 2131230835;
        public static int btn_pano_rear = 2131230836;
        public static int btn_pano_right = 2131230837;
        public static int btn_toggle = 2131230838;
        public static int detect_overlay = 2131230890;
        public static int iv_detect_frame = 2131230974;
        public static int iv_fullscreen = 2131230975;
        public static int iv_main_preview = 2131230976;
        public static int iv_pip_map_snapshot = 2131230977;
        public static int iv_status = 2131230978;
        public static int iv_thumb = 2131230979;
        public static int main_area = 2131230993;
        public static int map_view = 2131230994;
        public static int pano_buttons = 2131231098;
        public static int preview_view = 2131231113;
        public static int rv_recent = 2131231128;
        public static int side_panel = 2131231158;
        public static int tv_address = 2131231242;
        public static int tv_confidence = 2131231243;
        public static int tv_consent_message = 2131231244;
        public static int tv_count = 2131231245;
        public static int tv_detect_result = 2131231246;
        public static int tv_gps = 2131231247;
        public static int tv_icp = 2131231248;
        public static int tv_location = 2131231249;
        public static int tv_policy_content = 2131231250;
        public static int tv_privacy_link = 2131231251;
        public static int tv_queue = 2131231252;
        public static int tv_speed = 2131231253;
        public static int tv_speed_bar = 2131231254;
        public static int tv_status = 2131231255;
        public static int tv_time = 2131231256;
        public static int tv_version = 2131231257;
        public static int tv_view_policy = 2131231258;

        private id() {}
    }

    public static final class layout {
        public static int activity_about = 2131427356;
        public static int activity_image_viewer = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_privacy_policy = 2131427359;
        public static int dialog_privacy_consent = 2131427376;
        public static int item_detection = 2131427379;

        private layout() {}
    }

    public static final class menu {
        public static int menu_more = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class raw {
        public static int alert_cat_detected = 2131755008;
        public static int alert_nearby_cat = 2131755009;

        private raw() {}
    }

    public static final class string {
        public static int about_developer = 2131820571;
        public static int about_email = 2131820572;
        public static int about_icp = 2131820573;
        public static int about_icp_url = 2131820574;
        public static int about_slogan = 2131820575;
        public static int about_title = 2131820576;
        public static int action_about = 2131820577;
        public static int action_privacy_policy = 2131820578;
        public static int app_name = 2131820580;
        public static int cat_detected = 2131820594;
        public static int channel_alert = 2131820595;
        public static int channel_detection = 2131820596;
        public static int detection_running = 2131820601;
        public static int detection_stopped = 2131820602;
        public static int no_location = 2131820718;
        public static int privacy_agree = 2131820724;
        public static int privacy_consent_message = 2131820725;
        public static int privacy_consent_title = 2131820726;
        public static int privacy_disagree = 2131820727;
        public static int privacy_disagree_warning = 2131820728;
        public static int privacy_exit = 2131820729;
        public static int privacy_policy_text = 2131820730;
        public static int privacy_policy_title = 2131820731;
        public static int privacy_reconsider = 2131820732;
        public static int start_detection = 2131820739;
        public static int stop_detection = 2131820741;
        public static int upload_failed = 2131820742;
        public static int upload_success = 2131820743;
        public static int uploading = 2131820744;

        private string() {}
    }

    public static final class style {
        public static int Theme_HelpMiaoMiaoCar = 2131886699;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2132017152;

        private xml() {}
    }
}
