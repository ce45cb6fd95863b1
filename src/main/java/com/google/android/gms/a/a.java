/*
 * Declares int constants keyed by name in two nested holder classes, b and a_2, which callers read
 * as static fields. Each field is static final and set from a literal, so Java treats it as a
 * compile-time constant and copies its value into every class that reads it. A changed value
 * reaches those classes only when they are recompiled.
 */
package com.google.android.gms.a;

/**
 * The outer class has no members of its own; it only scopes the two nested classes.
 */
public final class a {

    /**
     * Holds seventeen constants, all with common_ prefixes; their values rise strictly in
     * declaration order, so sorting by value keeps this order.
     */
    public static final class b {
        public static final int common_google_play_services_enable_button = 2131427365;
        public static final int common_google_play_services_enable_text = 2131427366;
        public static final int common_google_play_services_enable_title = 2131427367;
        public static final int common_google_play_services_install_button = 2131427368;
        public static final int common_google_play_services_install_text = 2131427369;
        public static final int common_google_play_services_install_title = 2131427370;
        public static final int common_google_play_services_notification_channel_name = 2131427371;
        public static final int common_google_play_services_notification_ticker = 2131427372;
        /**
         * From here the values resume one step further on, so neighbours in this class are not
         * always exactly one apart.
         */
        public static final int common_google_play_services_unsupported_text = 2131427374;
        public static final int common_google_play_services_update_button = 2131427375;
        public static final int common_google_play_services_update_text = 2131427376;
        public static final int common_google_play_services_update_title = 2131427377;
        public static final int common_google_play_services_updating_text = 2131427378;
        public static final int common_google_play_services_wear_update_text = 2131427379;
        public static final int common_open_on_phone = 2131427380;
        public static final int common_signin_button_text = 2131427381;
        public static final int common_signin_button_text_long = 2131427382;
    }

    /**
     * Holds twenty-one constants, nineteen with common_ prefixes and two with googleg_ prefixes.
     * The values run by one from first to last, so each equals the first value plus its position:
     * googleg_standard_color_18, at position 20, is 2131099743 + 20 = 2131099763.
     */
    public static final class a_2 {
        public static final int common_full_open_on_phone = 2131099743;
        public static final int common_google_signin_btn_icon_dark = 2131099744;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099745;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099746;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131099747;
        public static final int common_google_signin_btn_icon_disabled = 2131099748;
        public static final int common_google_signin_btn_icon_light = 2131099749;
        public static final int common_google_signin_btn_icon_light_focused = 2131099750;
        public static final int common_google_signin_btn_icon_light_normal = 2131099751;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131099752;
        public static final int common_google_signin_btn_text_dark = 2131099753;
        public static final int common_google_signin_btn_text_dark_focused = 2131099754;
        public static final int common_google_signin_btn_text_dark_normal = 2131099755;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131099756;
        public static final int common_google_signin_btn_text_disabled = 2131099757;
        public static final int common_google_signin_btn_text_light = 2131099758;
        public static final int common_google_signin_btn_text_light_focused = 2131099759;
        public static final int common_google_signin_btn_text_light_normal = 2131099760;
        public static final int common_google_signin_btn_text_light_normal_background = 2131099761;
        public static final int googleg_disabled_color_18 = 2131099762;
        public static final int googleg_standard_color_18 = 2131099763;
    }
}
