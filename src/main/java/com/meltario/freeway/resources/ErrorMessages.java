package com.meltario.freeway.resources;

import com.meltario.freeway.android.R;

/**
 * Message and drawable ids, under the nested names the code reads them by. Each member is the
 * same compile-time constant as the R field it names (R of com.meltario.freeway.android).
 */
public final class ErrorMessages {

    private ErrorMessages() {
    }

    /** Strings: R.string. */
    public static final class Strings {

        private Strings() {
        }

        public static final int all_text = R.string.all_text;
        public static final int dialog_button_text_ok = R.string.dialog_button_text_ok;
        public static final int dialog_fisrt_time_register_bonus_message_title = R.string.dialog_fisrt_time_register_bonus_message_title;
        public static final int dialog_heading_error = R.string.dialog_heading_error;
        public static final int dialog_invalid_access_token_message = R.string.dialog_invalid_access_token_message;
        public static final int dialog_invalid_sandbox_key_message = R.string.dialog_invalid_sandbox_key_message;
        public static final int dialog_no_internet_connection_heading = R.string.dialog_no_internet_connection_heading;
        public static final int dialog_no_internet_connection_message = R.string.dialog_no_internet_connection_message;
        public static final int dialog_server_error_message = R.string.dialog_server_error_message;
        public static final int earn_reward_on_share_completion_message = R.string.earn_reward_on_share_completion_message;
        public static final int get = R.string.get;
        public static final int plus_symbol = R.string.plus_symbol;
        public static final int space = R.string.space;
        public static final int unlimited = R.string.unlimited;
    }

    /** Strings: R.string. */
    public static final class StringRes {

        private StringRes() {
        }

        public static final int dialog_no_internet_connection_heading = R.string.dialog_no_internet_connection_heading;
        public static final int dialog_no_internet_connection_message = R.string.dialog_no_internet_connection_message;
    }

    /** Strings: R.string. */
    public static final class MessageRes {

        private MessageRes() {
        }

        public static final int app_name = R.string.app_name;
        public static final int dialog_heading_error = R.string.dialog_heading_error;
        public static final int dialog_laucher_activity_loading_header = R.string.dialog_laucher_activity_loading_header;
        public static final int dialog_laucher_activity_loading_message = R.string.dialog_laucher_activity_loading_message;
        public static final int dialog_no_internet_connection_heading = R.string.dialog_no_internet_connection_heading;
        public static final int dialog_no_internet_connection_message = R.string.dialog_no_internet_connection_message;
        public static final int dialog_server_error_message = R.string.dialog_server_error_message;
        public static final int exit_app = R.string.exit_app;
        public static final int retry = R.string.retry;
        public static final int validation_word_for_otp_code_message = R.string.validation_word_for_otp_code_message;
    }

    /** Strings (time units): R.string. */
    public static final class string {

        private string() {
        }

        public static final int day = R.string.day;
        public static final int days = R.string.days;
        public static final int hour = R.string.hour;
        public static final int hours = R.string.hours;
        public static final int millisecond = R.string.millisecond;
        public static final int milliseconds = R.string.milliseconds;
        public static final int minute = R.string.minute;
        public static final int minutes = R.string.minutes;
        public static final int second = R.string.second;
        public static final int seconds = R.string.seconds;
    }

    /** Strings (error toasts): R.string. */
    public static final class errors {

        private errors() {
        }

        public static final int can_not_launch = R.string.can_not_launch;
        public static final int url_param_blank = R.string.url_param_blank;
    }

    /** Drawables: R.drawable. */
    public static final class Drawables {

        private Drawables() {
        }

        public static final int app_icon = R.drawable.app_icon;
    }
}
