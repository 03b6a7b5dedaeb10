package com.meltario.freeway.res;

import com.meltario.freeway.android.R;

/**
 * Resource ids of the app, under the nested names the code reads them by. Each member is the
 * same compile-time constant as the R field it names (R of com.meltario.freeway.android).
 */
public final class AppResources {

    private AppResources() {
    }

    /** View ids: R.id. */
    public static final class IdRes {

        private IdRes() {
        }

        public static final int active_offers_container = R.id.active_offers_container;
        public static final int add_via_Header = R.id.add_via_Header;
        public static final int already_have_activation_code = R.id.already_have_activation_code;
        public static final int app_category = R.id.app_category;
        public static final int app_desc = R.id.app_desc;
        public static final int app_name = R.id.app_name;
        public static final int app_name_container = R.id.app_name_container;
        public static final int app_name_tv = R.id.app_name_tv;
        public static final int app_usage_progressbar = R.id.app_usage_progressbar;
        public static final int arrow_container = R.id.arrow_container;
        public static final int authenticate_activity_container = R.id.authenticate_activity_container;
        public static final int authenticate_text = R.id.authenticate_text;
        public static final int auto_turn_on_vpn = R.id.auto_turn_on_vpn;
        public static final int back_btn = R.id.back_btn;
        public static final int back_ground = R.id.back_ground;
        public static final int back_image = R.id.back_image;
        public static final int black_right_check_image = R.id.black_right_check_image;
        public static final int block_non_sponsored_data = R.id.block_non_sponsored_data;
        public static final int bottom_view_pager_container = R.id.bottom_view_pager_container;
        public static final int browser = R.id.browser;
        public static final int btn_ok = R.id.btn_ok;
        public static final int btn_register = R.id.btn_register;
        public static final int btn_save = R.id.btn_save;
        public static final int btn_save_details = R.id.btn_save_details;
        public static final int btn_save_dev_key = R.id.btn_save_dev_key;
        public static final int btn_save_freeway_details = R.id.btn_save_freeway_details;
        public static final int btn_send_app_request = R.id.btn_send_app_request;
        public static final int btn_sign_in = R.id.btn_sign_in;
        public static final int btn_submit = R.id.btn_submit;
        public static final int carrierchargesdesc = R.id.carrierchargesdesc;
        public static final int cat_text = R.id.cat_text;
        public static final int catgory_name = R.id.catgory_name;
        public static final int check_force_eligible = R.id.check_force_eligible;
        public static final int checktopup_statusbtn = R.id.checktopup_statusbtn;
        public static final int claimAndInstall = R.id.claimAndInstall;
        public static final int claimAndInstall_without_sponsor = R.id.claimAndInstall_without_sponsor;
        public static final int company_name_container = R.id.company_name_container;
        public static final int complete_image_for_end_date = R.id.complete_image_for_end_date;
        public static final int complete_image_for_usage = R.id.complete_image_for_usage;
        public static final int complete_text_for_use = R.id.complete_text_for_use;
        public static final int confirm_message = R.id.confirm_message;
        public static final int control_offer_notification = R.id.control_offer_notification;
        public static final int contry_name = R.id.contry_name;
        public static final int copy_link_tv = R.id.copy_link_tv;
        public static final int counter_container = R.id.counter_container;
        public static final int counter_tv0 = R.id.counter_tv0;
        public static final int counter_tv0_container = R.id.counter_tv0_container;
        public static final int counter_tv1 = R.id.counter_tv1;
        public static final int counter_tv1_container = R.id.counter_tv1_container;
        public static final int counter_tv2 = R.id.counter_tv2;
        public static final int counter_tv2_container = R.id.counter_tv2_container;
        public static final int counter_tv3 = R.id.counter_tv3;
        public static final int counter_tv3_container = R.id.counter_tv3_container;
        public static final int counter_tv4 = R.id.counter_tv4;
        public static final int counter_tv4_container = R.id.counter_tv4_container;
        public static final int counter_tv5 = R.id.counter_tv5;
        public static final int counter_tv5_container = R.id.counter_tv5_container;
        public static final int counter_tv6 = R.id.counter_tv6;
        public static final int counter_tv6_container = R.id.counter_tv6_container;
        public static final int counter_tv7 = R.id.counter_tv7;
        public static final int counter_tv7_container = R.id.counter_tv7_container;
        public static final int counter_tv8 = R.id.counter_tv8;
        public static final int counter_tv8_container = R.id.counter_tv8_container;
        public static final int counter_tv9 = R.id.counter_tv9;
        public static final int counter_tv9_container = R.id.counter_tv9_container;
        public static final int country_code = R.id.country_code;
        public static final int country_code_edit_text = R.id.country_code_edit_text;
        public static final int country_code_list_view = R.id.country_code_list_view;
        public static final int country_name = R.id.country_name;
        public static final int date_and_data_used_tv = R.id.date_and_data_used_tv;
        public static final int date_text = R.id.date_text;
        public static final int debug_stats_log = R.id.debug_stats_log;
        public static final int description_container = R.id.description_container;
        public static final int description_detail_text = R.id.description_detail_text;
        public static final int description_detail_text_new = R.id.description_detail_text_new;
        public static final int description_icon = R.id.description_icon;
        public static final int description_text = R.id.description_text;
        public static final int description_tv = R.id.description_tv;
        public static final int description_tv_new = R.id.description_tv_new;
        public static final int dev_key = R.id.dev_key;
        public static final int device_wide_vpn_lollipop_and_above = R.id.device_wide_vpn_lollipop_and_above;
        public static final int direction_container = R.id.direction_container;
        public static final int doNotAskMeAgian = R.id.doNotAskMeAgian;
        public static final int doNotRateApp = R.id.doNotRateApp;
        public static final int dot = R.id.dot;
        public static final int drawer_debug_value_container = R.id.drawer_debug_value_container;
        public static final int drawer_layout = R.id.drawer_layout;
        public static final int earn_free_top_up_header_tv = R.id.earn_free_top_up_header_tv;
        public static final int earn_info_container = R.id.earn_info_container;
        public static final int earnamount = R.id.earnamount;
        public static final int earned_point_container = R.id.earned_point_container;
        public static final int earning_tv = R.id.earning_tv;
        public static final int edit_att_host = R.id.edit_att_host;
        public static final int edit_btn = R.id.edit_btn;
        public static final int edit_freeway_host = R.id.edit_freeway_host;
        public static final int edit_port = R.id.edit_port;
        public static final int end_date = R.id.end_date;
        public static final int exit_button = R.id.exit_button;
        public static final int fav_btn = R.id.fav_btn;
        public static final int featured_campaign_title_button = R.id.featured_campaign_title_button;
        public static final int featured_offer_title_button = R.id.featured_offer_title_button;
        public static final int finish_btn = R.id.finish_btn;
        public static final int force_att = R.id.force_att;
        public static final int force_upgrade_message = R.id.force_upgrade_message;
        public static final int force_upgrade_title = R.id.force_upgrade_title;
        public static final int force_verizon = R.id.force_verizon;
        public static final int free_sponsored_data_text = R.id.free_sponsored_data_text;
        public static final int freeway_app_desc = R.id.freeway_app_desc;
        public static final int freeway_welcome_txt = R.id.freeway_welcome_txt;
        public static final int friend_have_used_your_link_tv = R.id.friend_have_used_your_link_tv;
        public static final int friend_number = R.id.friend_number;
        public static final int friend_number_container = R.id.friend_number_container;
        public static final int gridview = R.id.gridview;
        public static final int header_text = R.id.header_text;
        public static final int howCanhelptext = R.id.howCanhelptext;
        public static final int image = R.id.image;
        public static final int inflated_app_icon = R.id.inflated_app_icon;
        public static final int inflated_app_name = R.id.inflated_app_name;
        public static final int info_image = R.id.info_image;
        public static final int info_text = R.id.info_text;
        public static final int information_logo_iv = R.id.information_logo_iv;
        public static final int insalled_app_name = R.id.insalled_app_name;
        public static final int install_useapp_earntopup = R.id.install_useapp_earntopup;
        public static final int installed_app_complete_text = R.id.installed_app_complete_text;
        public static final int instruction_count_one_tv = R.id.instruction_count_one_tv;
        public static final int instruction_count_three_tv = R.id.instruction_count_three_tv;
        public static final int instruction_count_two_tv = R.id.instruction_count_two_tv;
        public static final int instruction_one_description_tv = R.id.instruction_one_description_tv;
        public static final int instruction_three_container = R.id.instruction_three_container;
        public static final int instruction_three_description_tv = R.id.instruction_three_description_tv;
        public static final int instruction_two_description_tv = R.id.instruction_two_description_tv;
        public static final int iv_app_icon = R.id.iv_app_icon;
        public static final int keep_sharing_your_link = R.id.keep_sharing_your_link;
        public static final int line = R.id.line;
        public static final int link_icon_container = R.id.link_icon_container;
        public static final int link_text = R.id.link_text;
        public static final int ll_sponsoredby = R.id.ll_sponsoredby;
        public static final int location_restriction = R.id.location_restriction;
        public static final int message = R.id.message;
        public static final int next = R.id.next;
        public static final int noText = R.id.noText;
        public static final int notify_on_wifi = R.id.notify_on_wifi;
        public static final int number_confirmation = R.id.number_confirmation;
        public static final int offer_expire_date = R.id.offer_expire_date;
        public static final int offer_reward_categoryname = R.id.offer_reward_categoryname;
        public static final int offer_reward_image = R.id.offer_reward_image;
        public static final int offer_reward_name = R.id.offer_reward_name;
        public static final int offer_reward_txt = R.id.offer_reward_txt;
        public static final int offer_rewards_actionbar = R.id.offer_rewards_actionbar;
        public static final int offer_sponsoredlogo_iv = R.id.offer_sponsoredlogo_iv;
        public static final int offer_sponsoredlogo_tv = R.id.offer_sponsoredlogo_tv;
        public static final int offer_text_view = R.id.offer_text_view;
        public static final int offer_title_button = R.id.offer_title_button;
        public static final int offer_title_middle_button = R.id.offer_title_middle_button;
        public static final int offer_txt = R.id.offer_txt;
        public static final int offers_container = R.id.offers_container;
        public static final int ok_btn = R.id.ok_btn;
        public static final int operator_id = R.id.operator_id;
        public static final int operator_name = R.id.operator_name;
        public static final int orage_image = R.id.orage_image;
        public static final int per_app_stats = R.id.per_app_stats;
        public static final int permission_description_tv = R.id.permission_description_tv;
        public static final int phone_number = R.id.phone_number;
        public static final int phone_number_edit_text = R.id.phone_number_edit_text;
        public static final int progress = R.id.progress;
        public static final int progressbar = R.id.progressbar;
        public static final int rateApp = R.id.rateApp;
        public static final int rateAppText = R.id.rateAppText;
        public static final int rb_fifty_percent = R.id.rb_fifty_percent;
        public static final int rb_hundered_percent = R.id.rb_hundered_percent;
        public static final int rb_ninety_percent = R.id.rb_ninety_percent;
        public static final int refer_and_earn_tv = R.id.refer_and_earn_tv;
        public static final int refer_program_tv = R.id.refer_program_tv;
        public static final int remindMeLater = R.id.remindMeLater;
        public static final int resend_otp_text_view = R.id.resend_otp_text_view;
        public static final int save_configuration = R.id.save_configuration;
        public static final int scroll_view = R.id.scroll_view;
        public static final int sdk_end_point = R.id.sdk_end_point;
        public static final int search_text = R.id.search_text;
        public static final int setting_container = R.id.setting_container;
        public static final int setting_text_container = R.id.setting_text_container;
        public static final int setting_usage_ok = R.id.setting_usage_ok;
        public static final int settings_text = R.id.settings_text;
        public static final int share_btn = R.id.share_btn;
        public static final int share_link_button = R.id.share_link_button;
        public static final int share_this_link_desc_tv = R.id.share_this_link_desc_tv;
        public static final int share_with_tv = R.id.share_with_tv;
        public static final int should_consider_operator_id = R.id.should_consider_operator_id;
        public static final int show_all_rewards = R.id.show_all_rewards;
        public static final int sign_up_btn = R.id.sign_up_btn;
        public static final int sonsored_container = R.id.sonsored_container;
        public static final int space_view = R.id.space_view;
        public static final int sponsored_by_container = R.id.sponsored_by_container;
        public static final int sponsored_by_tv = R.id.sponsored_by_tv;
        public static final int sponsored_company_name = R.id.sponsored_company_name;
        public static final int sponsored_icon_text = R.id.sponsored_icon_text;
        public static final int sponsored_image = R.id.sponsored_image;
        public static final int sponsored_text = R.id.sponsored_text;
        public static final int sponsoredby_tv = R.id.sponsoredby_tv;
        public static final int sponsred_image = R.id.sponsred_image;
        public static final int start_date = R.id.start_date;
        public static final int startdate_tv = R.id.startdate_tv;
        public static final int status_container = R.id.status_container;
        public static final int status_direction_container_first = R.id.status_direction_container_first;
        public static final int status_direction_container_second = R.id.status_direction_container_second;
        public static final int status_info = R.id.status_info;
        public static final int status_text_view = R.id.status_text_view;
        public static final int status_text_view_2 = R.id.status_text_view_2;
        public static final int subject_to_carrier_policy_tv = R.id.subject_to_carrier_policy_tv;
        public static final int submit_btn = R.id.submit_btn;
        public static final int switch_data_notifications = R.id.switch_data_notifications;
        public static final int switch_launch_service = R.id.switch_launch_service;
        public static final int switch_simulation = R.id.switch_simulation;
        public static final int terms_of_service_checkbox = R.id.terms_of_service_checkbox;
        public static final int terms_of_service_checkbox_frame = R.id.terms_of_service_checkbox_frame;
        public static final int terms_of_service_textview = R.id.terms_of_service_textview;
        public static final int text_message1 = R.id.text_message1;
        public static final int thanks_for_joining_tv = R.id.thanks_for_joining_tv;
        public static final int thanksRateText = R.id.thanksRateText;
        public static final int title = R.id.title;
        public static final int tv_app_name = R.id.tv_app_name;
        public static final int tv_appname = R.id.tv_appname;
        public static final int tv_category = R.id.tv_category;
        public static final int tv_category_name = R.id.tv_category_name;
        public static final int tv_claim_desc = R.id.tv_claim_desc;
        public static final int tv_date = R.id.tv_date;
        public static final int tv_detail_appname = R.id.tv_detail_appname;
        public static final int tv_detail_category = R.id.tv_detail_category;
        public static final int tv_detail_offer = R.id.tv_detail_offer;
        public static final int tv_heading = R.id.tv_heading;
        public static final int tv_offer_desc = R.id.tv_offer_desc;
        public static final int tv_offer_expire = R.id.tv_offer_expire;
        public static final int tv_offer_title = R.id.tv_offer_title;
        public static final int tv_pending_status = R.id.tv_pending_status;
        public static final int tv_plan = R.id.tv_plan;
        public static final int tv_title = R.id.tv_title;
        public static final int unit = R.id.unit;
        public static final int upgrade_button = R.id.upgrade_button;
        public static final int upper_view_pager_container = R.id.upper_view_pager_container;
        public static final int use_https = R.id.use_https;
        public static final int use_production_server = R.id.use_production_server;
        public static final int use_sandbox_key = R.id.use_sandbox_key;
        public static final int use_sandbox_rl = R.id.use_sandbox_rl;
        public static final int use_sandbox_textfield = R.id.use_sandbox_textfield;
        public static final int used_mb = R.id.used_mb;
        public static final int used_mb_details_container = R.id.used_mb_details_container;
        public static final int used_text = R.id.used_text;
        public static final int uses_date_info_text = R.id.uses_date_info_text;
        public static final int uses_statistic_container = R.id.uses_statistic_container;
        public static final int uses_statistic_text = R.id.uses_statistic_text;
        public static final int view_dividerline = R.id.view_dividerline;
        public static final int vpn_dialog_header_tv = R.id.vpn_dialog_header_tv;
        public static final int webview_fragment = R.id.webview_fragment;
        public static final int welcome_screen_container = R.id.welcome_screen_container;
        public static final int whole_item = R.id.whole_item;
        public static final int with_the_refer_and_earn_program_tv = R.id.with_the_refer_and_earn_program_tv;
        public static final int you_are_all_set_tv = R.id.you_are_all_set_tv;
    }

    /** Layouts: R.layout. */
    public static final class LayoutRes {

        private LayoutRes() {
        }

        public static final int active_offer_item = R.layout.active_offer_item;
        public static final int activity_application_rater = R.layout.activity_application_rater;
        public static final int activity_authentication_dialog = R.layout.activity_authentication_dialog;
        public static final int activity_country_list = R.layout.activity_country_list;
        public static final int activity_launcher = R.layout.activity_launcher;
        public static final int activity_webview = R.layout.activity_webview;
        public static final int country_code_single_item_appearence = R.layout.country_code_single_item_appearence;
        public static final int custom_dialog = R.layout.custom_dialog;
        public static final int dialogwithok = R.layout.dialogwithok;
        public static final int earn_point_view = R.layout.earn_point_view;
        public static final int featured_offer_list_app = R.layout.featured_offer_list_app;
        public static final int featured_offer_list_app_new = R.layout.featured_offer_list_app_new;
        public static final int featured_offer_reward_list_app = R.layout.featured_offer_reward_list_app;
        public static final int force_upgrade_dialog = R.layout.force_upgrade_dialog;
        public static final int fragment_friend_invite_earn = R.layout.fragment_friend_invite_earn;
        public static final int fragment_friend_invite_new_user_home = R.layout.fragment_friend_invite_new_user_home;
        public static final int fragment_friend_invite_share = R.layout.fragment_friend_invite_share;
        public static final int fragment_intro_first = R.layout.fragment_intro_first;
        public static final int fragment_intro_third = R.layout.fragment_intro_third;
        public static final int fragment_launcher = R.layout.fragment_launcher;
        public static final int fragment_manual_authenticate = R.layout.fragment_manual_authenticate;
        public static final int fragment_webview = R.layout.fragment_webview;
        public static final int history_item = R.layout.history_item;
        public static final int list_item_category = R.layout.list_item_category;
        public static final int offer_and_reward_detail_activity = R.layout.offer_and_reward_detail_activity;
        public static final int offer_item = R.layout.offer_item;
        public static final int operator_custom_spinner_rows = R.layout.operator_custom_spinner_rows;
        public static final int roaming_hazard = R.layout.roaming_hazard;
        public static final int share_options_gridview_item_layout = R.layout.share_options_gridview_item_layout;
        public static final int sponsored_data_custom_toast = R.layout.sponsored_data_custom_toast;
    }

    /** Strings: R.string. */
    public static final class StringRes {

        private StringRes() {
        }

        public static final int active = R.string.active;
        public static final int active_button_orange_text = R.string.active_button_orange_text;
        public static final int active_offer_toast_msg = R.string.active_offer_toast_msg;
        public static final int app_name = R.string.app_name;
        public static final int at_least_one_offer_must_be_active = R.string.at_least_one_offer_must_be_active;
        public static final int available = R.string.available;
        public static final int back = R.string.back;
        public static final int campaign_info_text = R.string.campaign_info_text;
        public static final int can_not_launch = R.string.can_not_launch;
        public static final int checking_for_offers = R.string.checking_for_offers;
        public static final int claimed = R.string.claimed;
        public static final int clear = R.string.clear;
        public static final int complete = R.string.complete;
        public static final int completed = R.string.completed;
        public static final int connect_disconnect_state = R.string.connect_disconnect_state;
        public static final int cpa_based_reward_completion_message = R.string.cpa_based_reward_completion_message;
        public static final int cpa_data_based_reward_completion_message = R.string.cpa_data_based_reward_completion_message;
        public static final int cpa_time_based_reward_completion_message = R.string.cpa_time_based_reward_completion_message;
        public static final int crash_text = R.string.crash_text;
        public static final int data_exhaust_message = R.string.data_exhaust_message;
        public static final int data_threshold_message = R.string.data_threshold_message;
        public static final int dialog_authenticate_header = R.string.dialog_authenticate_header;
        public static final int dialog_authenticate_message = R.string.dialog_authenticate_message;
        public static final int dialog_button_text_ok = R.string.dialog_button_text_ok;
        public static final int dialog_completing_setup = R.string.dialog_completing_setup;
        public static final int dialog_force_update_header = R.string.dialog_force_update_header;
        public static final int dialog_force_update_message = R.string.dialog_force_update_message;
        public static final int dialog_force_update_negative_button = R.string.dialog_force_update_negative_button;
        public static final int dialog_force_update_positive_button = R.string.dialog_force_update_positive_button;
        public static final int dialog_header_alert = R.string.dialog_header_alert;
        public static final int dialog_heading_error = R.string.dialog_heading_error;
        public static final int dialog_invalid_access_token_message = R.string.dialog_invalid_access_token_message;
        public static final int dialog_invalid_sandbox_key_message = R.string.dialog_invalid_sandbox_key_message;
        public static final int dialog_laucher_activity_loading_header = R.string.dialog_laucher_activity_loading_header;
        public static final int dialog_laucher_activity_loading_message = R.string.dialog_laucher_activity_loading_message;
        public static final int dialog_no_internet_connection_message = R.string.dialog_no_internet_connection_message;
        public static final int dialog_not_eligible_for_sponsorship = R.string.dialog_not_eligible_for_sponsorship;
        public static final int earned = R.string.earned;
        public static final int empty_fields_message = R.string.empty_fields_message;
        public static final int ends = R.string.ends;
        public static final int ends_in = R.string.ends_in;
        public static final int ends_in_days = R.string.ends_in_days;
        public static final int enter_app_name = R.string.enter_app_name;
        public static final int enter_otp = R.string.enter_otp;
        public static final int expire_text = R.string.expire_text;
        public static final int expired = R.string.expired;
        public static final int expired_button_gray_text = R.string.expired_button_gray_text;
        public static final int expired_in_days = R.string.expired_in_days;
        public static final int expires_in = R.string.expires_in;
        public static final int fill_all_values = R.string.fill_all_values;
        public static final int fill_the_value = R.string.fill_the_value;
        public static final int force_eligible_message = R.string.force_eligible_message;
        public static final int free_sponsor_data_with_sponsored_name_text = R.string.free_sponsor_data_with_sponsored_name_text;
        public static final int install_text = R.string.install_text;
        public static final int instruction_three_discription = R.string.instruction_three_discription;
        public static final int insufficient_amount_text = R.string.insufficient_amount_text;
        public static final int keep_sharing_text = R.string.keep_sharing_text;
        public static final int live_in = R.string.live_in;
        public static final int mb = R.string.mb;
        public static final int more_ways_to_share_text = R.string.more_ways_to_share_text;
        public static final int next = R.string.next;
        public static final int no_active_offers = R.string.no_active_offers;
        public static final int no_fav_offer = R.string.no_fav_offer;
        public static final int no_featured_offer_message = R.string.no_featured_offer_message;
        public static final int no_history = R.string.no_history;
        public static final int no_offer_for_search_message = R.string.no_offer_for_search_message;
        public static final int not_claimed = R.string.not_claimed;
        public static final int offer_no_longer_available = R.string.offer_no_longer_available;
        public static final int offer_notification_header_text = R.string.offer_notification_header_text;
        public static final int offer_notification_message_text = R.string.offer_notification_message_text;
        public static final int open = R.string.open;
        public static final int open_phone_usage_access_setting_manualy = R.string.open_phone_usage_access_setting_manualy;
        public static final int other_issue_in_validating_offer = R.string.other_issue_in_validating_offer;
        public static final int pending = R.string.pending;
        public static final int phone_no_invalid_message = R.string.phone_no_invalid_message;
        public static final int plus_symbol = R.string.plus_symbol;
        public static final int recent_history = R.string.recent_history;
        public static final int refrel_program = R.string.refrel_program;
        public static final int request_received = R.string.request_received;
        public static final int return_text = R.string.return_text;
        public static final int returning_home_refer_and_earn_text = R.string.returning_home_refer_and_earn_text;
        public static final int reward_info_text = R.string.reward_info_text;
        public static final int sandbox_default_value = R.string.sandbox_default_value;
        public static final int sdk_not_initialize = R.string.sdk_not_initialize;
        public static final int second = R.string.second;
        public static final int setting_default_value = R.string.setting_default_value;
        public static final int setting_value = R.string.setting_value;
        public static final int share_email_subject_text = R.string.share_email_subject_text;
        public static final int share_text_message = R.string.share_text_message;
        public static final int share_this_link_desc_text = R.string.share_this_link_desc_text;
        public static final int share_this_link_short_text = R.string.share_this_link_short_text;
        public static final int space = R.string.space;
        public static final int sponsored_by = R.string.sponsored_by;
        public static final int sponsored_data_is_only_available_through_a_cellular_connection = R.string.sponsored_data_is_only_available_through_a_cellular_connection;
        public static final int subject_to_carrier_policy_text = R.string.subject_to_carrier_policy_text;
        public static final int terms_of_service_error_message = R.string.terms_of_service_error_message;
        public static final int terms_of_service_for_hyper_link = R.string.terms_of_service_for_hyper_link;
        public static final int terms_of_service_text = R.string.terms_of_service_text;
        public static final int there_are_no_offers_available_at_this_time = R.string.there_are_no_offers_available_at_this_time;
        public static final int there_are_no_offers_available_at_this_time_for_upcomming = R.string.there_are_no_offers_available_at_this_time_for_upcomming;
        public static final int top_up_change = R.string.top_up_change;
        public static final int top_up_error = R.string.top_up_error;
        public static final int unlimited = R.string.unlimited;
        public static final int url_param_blank = R.string.url_param_blank;
        public static final int use = R.string.use;
        public static final int use_reward_for_some_time_and_receive_data = R.string.use_reward_for_some_time_and_receive_data;
        public static final int use_reward_some_data_and_receive_data = R.string.use_reward_some_data_and_receive_data;
        public static final int we_cannot_determine_which_offers_are_available_for_you = R.string.we_cannot_determine_which_offers_are_available_for_you;
        public static final int you_are_all_set_text = R.string.you_are_all_set_text;
        public static final int you_are_not_connected_to_a_participating_mobile_operator = R.string.you_are_not_connected_to_a_participating_mobile_operator;
        public static final int you_have_earned = R.string.you_have_earned;
        public static final int your_cellular_connection_seems_to_be_in_a_roaming_state = R.string.your_cellular_connection_seems_to_be_in_a_roaming_state;
        public static final int your_reward_is_expired = R.string.your_reward_is_expired;
        public static final int your_reward_is_pending = R.string.your_reward_is_pending;
    }

    /** Drawables: R.drawable. */
    public static final class DrawableIds {

        private DrawableIds() {
        }

        public static final int app_icon = R.drawable.app_icon;
        public static final int checkbox_checked = R.drawable.checkbox_checked;
        public static final int checkbox_unchecked = R.drawable.checkbox_unchecked;
        public static final int favorit_icon = R.drawable.favorit_icon;
        public static final int ic_checkmark = R.drawable.ic_checkmark;
        public static final int more_button = R.drawable.more_button;
        public static final int orange_triangle = R.drawable.orange_triangle;
        public static final int orange_triangle_down = R.drawable.orange_triangle_down;
        public static final int rounded_bg = R.drawable.rounded_bg;
        public static final int shape_rounded_corner_gray = R.drawable.shape_rounded_corner_gray;
        public static final int shape_rounded_corner_green = R.drawable.shape_rounded_corner_green;
        public static final int unfavorit_icon = R.drawable.unfavorit_icon;
    }

    /** Colours: R.color. */
    public static final class ColorRes {

        private ColorRes() {
        }

        public static final int black = R.color.black;
        public static final int formatted_dummy_usage_color = R.color.formatted_dummy_usage_color;
        public static final int grey_text_dark = R.color.grey_text_dark;
        public static final int orange = R.color.orange;
        public static final int orange_pressed = R.color.orange_pressed;
        public static final int silver = R.color.silver;
        public static final int White = R.color.white;
        public static final int white = R.color.white;
    }

    /** Dimensions: R.dimen. */
    public static final class DimenRes {

        private DimenRes() {
        }

        public static final int featured_container_height = R.dimen.featured_container_height;
        public static final int home_action_bar_height = R.dimen.home_action_bar_height;
        public static final int margin_between_earning_point = R.dimen.margin_between_earning_point;
        public static final int my_total_container_height = R.dimen.my_total_container_height;
        public static final int padding_left_unit = R.dimen.padding_left_unit;
        public static final int recycler_view_margin_bottom_top = R.dimen.recycler_view_margin_bottom_top;
        public static final int tab_container_height = R.dimen.tab_container_height;
    }
}
