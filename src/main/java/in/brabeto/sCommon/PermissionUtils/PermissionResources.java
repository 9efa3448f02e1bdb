/*
 * Holds integer identifiers in nested holder classes, one per kind (attributes, colors,
 * dimensions, drawables, view ids, integers, layouts, strings, styles, styleables), read
 * statically as PermissionResources.string.permission_camera and the like. Nothing here computes
 * anything: every field is static and set from literals, and each holder has a private
 * constructor, so none is ever instantiated. The styleable holder ties the rest together: its
 * arrays list identifiers, several of which equal values declared in attr, and its index constants
 * name positions in those arrays. No field is final, so all of them are shared mutable state
 * within the class loader, and an assignment anywhere is seen by every later reader.
 */
package in.brabeto.sCommon.PermissionUtils;

public final class PermissionResources {

    /**
     * Private so the outer class cannot be created; it only scopes the nested holders, which have
     * their own private constructors.
     */
    private PermissionResources() {}

    /**
     * Each field here is static but not final, so it is not a compile-time constant: it cannot
     * serve as a switch case label or an annotation value, and reads go through the field at run
     * time. Several values reappear in styleable arrays, so changing one here breaks the match
     * with the array entry that repeats it.
     */
    public static final class attr {

        /**
         * Same value as ColorStateListItem[3], the entry that ColorStateListItem_alpha = 3 points
         * to.
         */
        public static int alpha=2130903090;


        /**
         * Repeated as FontFamilyFont[5], the entry that FontFamilyFont_font = 5 selects.
         */
        public static int font=2130903556;


        public static int fontProviderAuthority=2130903558;


        public static int fontProviderCerts=2130903559;


        /**
         * No attr field holds the value between fontProviderCerts (2130903559) and this one, yet
         * FontFamily lists 2130903560 at index 2, so code looking for a named attr for that entry
         * finds none here.
         */
        public static int fontProviderFetchStrategy=2130903561;


        public static int fontProviderFetchTimeout=2130903562;


        public static int fontProviderPackage=2130903563;


        public static int fontProviderQuery=2130903564;


        public static int fontProviderSystemFontFamily=2130903565;


        public static int fontStyle=2130903566;


        public static int fontVariationSettings=2130903567;


        public static int fontWeight=2130903568;


        /**
         * Same value as ColorStateListItem[4]; together with alpha it forms the two attr-declared
         * entries at the tail of that array.
         */
        public static int lStar=2130903675;


        public static int nestedScrollViewStyle=2130903931;


        /**
         * Appears as Capability[0].
         */
        public static int queryPatterns=2130903992;


        /**
         * Appears as Capability[1]; the pair keeps the same ascending order here as in that array.
         */
        public static int shortcutMatchRequired=2130904042;


        /**
         * Largest value in attr and the last entry of FontFamilyFont, at index 9.
         */
        public static int ttcIndex=2130904301;

        /**
         * Blocks instances, as in every holder here; the fields are reached only through the class
         * name.
         */
        private attr() {}
    }

    /**
     * The four values are not consecutive: the jump from 2131034144 to 2131034978 means a
     * neighbouring id cannot be derived by adding one.
     */
    public static final class color {

        public static int androidx_core_ripple_material_light=2131034143;


        public static int androidx_core_secondary_text_default_material_light=2131034144;


        public static int notification_action_color_filter=2131034978;


        public static int notification_icon_bg_color=2131034979;

        private color() {}
    }

    /**
     * Values form two consecutive runs, 2131099736 to 2131099742 for the compat_ entries and
     * 2131100436 to 2131100450 for the notification_ entries, in name order within each run.
     */
    public static final class dimen {

        public static int compat_button_inset_horizontal_material=2131099736;


        public static int compat_button_inset_vertical_material=2131099737;


        public static int compat_button_padding_horizontal_material=2131099738;


        public static int compat_button_padding_vertical_material=2131099739;


        public static int compat_control_corner_material=2131099740;


        public static int compat_notification_large_icon_max_height=2131099741;


        public static int compat_notification_large_icon_max_width=2131099742;


        public static int notification_action_icon_size=2131100436;


        public static int notification_action_text_size=2131100437;


        public static int notification_big_circle_margin=2131100438;


        public static int notification_content_margin_start=2131100439;


        public static int notification_large_icon_height=2131100440;


        public static int notification_large_icon_width=2131100441;


        public static int notification_main_column_padding_top=2131100442;


        public static int notification_media_narrow_margin=2131100443;


        public static int notification_right_icon_size=2131100444;


        public static int notification_right_side_padding_top=2131100445;


        public static int notification_small_icon_background_padding=2131100446;


        public static int notification_small_icon_size_as_large=2131100447;


        public static int notification_subtext_size=2131100448;


        public static int notification_top_pad=2131100449;


        public static int notification_top_pad_large_text=2131100450;

        private dimen() {}
    }

    /**
     * Values run consecutively, except that 2131165519 is skipped between
     * notification_icon_background and notification_template_icon_bg.
     */
    public static final class drawable {

        public static int notification_action_background=2131165511;


        public static int notification_bg=2131165512;


        public static int notification_bg_low=2131165513;


        public static int notification_bg_low_normal=2131165514;


        public static int notification_bg_low_pressed=2131165515;


        public static int notification_bg_normal=2131165516;


        public static int notification_bg_normal_pressed=2131165517;


        public static int notification_icon_background=2131165518;


        public static int notification_template_icon_bg=2131165520;


        public static int notification_template_icon_low_bg=2131165521;


        public static int notification_tile_bg=2131165522;


        public static int notify_panel_notification_icon_bg=2131165523;

        private drawable() {}
    }

    /**
     * Values increase in the string order of the names, not in the order of their numeric
     * suffixes, so the accessibility_custom_action_N fields do not form an arithmetic series.
     */
    public static final class id {

        public static int accessibility_action_clickable_span=2131230740;


        /**
         * For example, _0 is 2131230741 and _1 is 2131230742, but _2 is 2131230753 because _10
         * through _19 sort before it; finding action N by adding N to this value gives the wrong
         * id for every N above 1.
         */
        public static int accessibility_custom_action_0=2131230741;


        public static int accessibility_custom_action_1=2131230742;


        public static int accessibility_custom_action_10=2131230743;


        public static int accessibility_custom_action_11=2131230744;


        public static int accessibility_custom_action_12=2131230745;


        public static int accessibility_custom_action_13=2131230746;


        public static int accessibility_custom_action_14=2131230747;


        public static int accessibility_custom_action_15=2131230748;


        public static int accessibility_custom_action_16=2131230749;


        public static int accessibility_custom_action_17=2131230750;


        public static int accessibility_custom_action_18=2131230751;


        public static int accessibility_custom_action_19=2131230752;


        /**
         * Follows _19 (2131230752) in value, because the name order puts it there.
         */
        public static int accessibility_custom_action_2=2131230753;


        public static int accessibility_custom_action_20=2131230754;


        public static int accessibility_custom_action_21=2131230755;


        public static int accessibility_custom_action_22=2131230756;


        public static int accessibility_custom_action_23=2131230757;


        public static int accessibility_custom_action_24=2131230758;


        public static int accessibility_custom_action_25=2131230759;


        public static int accessibility_custom_action_26=2131230760;


        public static int accessibility_custom_action_27=2131230761;


        public static int accessibility_custom_action_28=2131230762;


        public static int accessibility_custom_action_29=2131230763;


        public static int accessibility_custom_action_3=2131230764;


        public static int accessibility_custom_action_30=2131230765;


        public static int accessibility_custom_action_31=2131230766;


        public static int accessibility_custom_action_4=2131230767;


        public static int accessibility_custom_action_5=2131230768;


        public static int accessibility_custom_action_6=2131230769;


        public static int accessibility_custom_action_7=2131230770;


        public static int accessibility_custom_action_8=2131230771;


        public static int accessibility_custom_action_9=2131230772;


        public static int action_container=2131230786;


        public static int action_divider=2131230791;


        public static int action_image=2131230794;


        public static int action_text=2131230815;


        public static int actions=2131230818;


        public static int async=2131230863;


        public static int blocking=2131230884;


        public static int chronometer=2131230927;


        public static int dialog_button=2131230979;


        public static int forever=2131231043;


        public static int icon=2131231074;


        public static int icon_group=2131231076;


        public static int info=2131231085;


        public static int italic=2131231096;


        /**
         * line1 and line3 are adjacent values, 2131231110 and 2131231111; this holder declares no
         * line2 between them.
         */
        public static int line1=2131231110;


        public static int line3=2131231111;


        public static int normal=2131231208;


        public static int notification_background=2131231210;


        public static int notification_main_column=2131231211;


        public static int notification_main_column_container=2131231212;


        public static int right_icon=2131231291;


        public static int right_side=2131231292;


        public static int tag_accessibility_actions=2131231385;


        public static int tag_accessibility_clickable_spans=2131231386;


        public static int tag_accessibility_heading=2131231387;


        public static int tag_accessibility_pane_title=2131231388;


        public static int tag_on_apply_window_listener=2131231390;


        public static int tag_on_receive_content_listener=2131231391;


        public static int tag_on_receive_content_mime_types=2131231392;


        public static int tag_screen_reader_focusable=2131231393;


        public static int tag_state_description=2131231394;


        public static int tag_transition_group=2131231396;


        public static int tag_unhandled_key_event_manager=2131231397;


        public static int tag_unhandled_key_listeners=2131231398;


        public static int tag_window_insets_animation_callback=2131231399;


        public static int text=2131231400;


        public static int text2=2131231401;


        public static int time=2131231416;


        public static int title=2131231418;


        public static int view_tree_lifecycle_owner=2131231466;

        private id() {}
    }

    public static final class integer {

        public static int status_bar_notification_info_maxnum=2131296324;

        private integer() {}
    }

    /**
     * custom_dialog stands apart at 2131427375, while the six notification_ layouts run
     * consecutively from 2131427466 to 2131427471.
     */
    public static final class layout {

        public static int custom_dialog=2131427375;


        public static int notification_action=2131427466;


        public static int notification_action_tombstone=2131427467;


        public static int notification_template_custom_big=2131427468;


        public static int notification_template_icon_group=2131427469;


        public static int notification_template_part_chronometer=2131427470;


        public static int notification_template_part_time=2131427471;

        private layout() {}
    }

    /**
     * Entries ascend in name order, but the run has gaps at 2131820935 and at 2131820941 to
     * 2131820942, so a value cannot be computed from a neighbour's.
     */
    public static final class string {

        public static int permission_access_notification=2131820925;


        public static int permission_accessibility_service=2131820926;


        public static int permission_audio_notification=2131820927;


        public static int permission_body_sensors=2131820928;


        public static int permission_boot_completed=2131820929;


        public static int permission_call_phone=2131820930;


        public static int permission_camera=2131820931;


        public static int permission_change_wifi=2131820932;


        public static int permission_coarse_location=2131820933;


        public static int permission_delete_packages=2131820934;


        /**
         * Two above permission_delete_packages; no field here holds the value between them.
         */
        public static int permission_fine_location=2131820936;


        public static int permission_get_accounts=2131820937;


        public static int permission_gps=2131820938;


        public static int permission_install_packages=2131820939;


        public static int permission_mute_microphone=2131820940;


        /**
         * Three above permission_mute_microphone, skipping the two values noted on this holder.
         */
        public static int permission_neighbouring_cells=2131820943;


        public static int permission_post_notification=2131820944;


        public static int permission_process_outgoing_calls=2131820945;


        public static int permission_read_calender=2131820946;


        public static int permission_read_call_log=2131820947;


        public static int permission_read_clipboard=2131820948;


        public static int permission_read_contacts=2131820949;


        public static int permission_read_phone_numbers=2131820950;


        public static int permission_read_phone_state=2131820951;


        public static int permission_read_sms=2131820952;


        public static int permission_read_storage=2131820953;


        public static int permission_receive_emergency_sms=2131820954;


        public static int permission_receive_mms=2131820955;


        public static int permission_receive_sms=2131820956;


        public static int permission_receive_wap_push=2131820957;


        public static int permission_record_audio=2131820958;


        public static int permission_ring_volume=2131820959;


        public static int permission_run_background=2131820960;


        public static int permission_start_foreground=2131820961;


        public static int permission_system_alert_window=2131820962;


        public static int permission_take_audio_focus=2131820963;


        public static int permission_toast_window=2131820964;


        public static int permission_unavailable=2131820965;


        public static int permission_usage_status=2131820966;


        public static int permission_use_biometric=2131820967;


        public static int permission_use_fingerprint=2131820968;


        public static int permission_vibrate=2131820969;


        public static int permission_wake_lock=2131820970;


        public static int permission_wifi_scan=2131820971;


        public static int permission_write_calender=2131820972;


        public static int permission_write_call_log=2131820973;


        public static int permission_write_clipboard=2131820974;


        public static int permission_write_contacts=2131820975;


        public static int permission_write_settings=2131820976;


        public static int permission_write_sms=2131820977;


        public static int permission_write_storage=2131820978;


        public static int permission_write_wallpaper=2131820979;


        /**
         * The only field here without the permission_ prefix, and its value lies well above the
         * permission_ run, which ends at 2131820979.
         */
        public static int status_bar_notification_info_overflow=2131821014;

        private string() {}
    }

    /**
     * The TextAppearance_ entries run from 2131886540 to 2131886544 and the Widget_ pair sits at
     * 2131886910 and 2131886911; each group is consecutive.
     */
    public static final class style {

        public static int TextAppearance_Compat_Notification=2131886540;


        public static int TextAppearance_Compat_Notification_Info=2131886541;


        public static int TextAppearance_Compat_Notification_Line2=2131886542;


        public static int TextAppearance_Compat_Notification_Time=2131886543;


        public static int TextAppearance_Compat_Notification_Title=2131886544;


        public static int Widget_Compat_NotificationActionContainer=2131886910;


        public static int Widget_Compat_NotificationActionText=2131886911;

        private style() {}
    }

    /**
     * Each int[] lists identifiers in ascending numeric order and is paired with int constants
     * named Array_entry that give 0-based positions in it, so array[constant] yields that entry.
     * The arrays are public and non-final, and their elements can be written, so an edit to an
     * array or to its constants must keep the two in step.
     */
    public static final class styleable {

        /**
         * Both entries are attr values: queryPatterns, then shortcutMatchRequired.
         */
        public static int[] Capability = {

                2130903992, 2130904042
        };


        /**
         * Capability[0] is 2130903992, the value of attr.queryPatterns.
         */
        public static int Capability_queryPatterns = 0;


        public static int Capability_shortcutMatchRequired = 1;


        /**
         * Five entries: the first three are not declared in attr and carry android_ prefixes in
         * their index names, then attr.alpha and attr.lStar follow in ascending order.
         */
        public static int[] ColorStateListItem = {

                16843173, 16843551, 16844359, 2130903090, 2130903675
        };


        public static int ColorStateListItem_android_color = 0;


        public static int ColorStateListItem_android_alpha = 1;


        public static int ColorStateListItem_android_lStar = 2;


        /**
         * Index 3 yields 2130903090, the same number as attr.alpha, whereas
         * ColorStateListItem_android_alpha = 1 picks the second entry, which is not an attr value.
         */
        public static int ColorStateListItem_alpha = 3;


        public static int ColorStateListItem_lStar = 4;


        /**
         * Eight entries, each equal to an attr field value except the one at index 2.
         */
        public static int[] FontFamily = {

                2130903558, 2130903559, 2130903560, 2130903561, 2130903562, 2130903563, 2130903564, 2130903565
        };


        public static int FontFamily_fontProviderAuthority = 0;


        public static int FontFamily_fontProviderCerts = 1;


        /**
         * Index 2 holds 2130903560, which no attr field declares, so this constant is the only
         * name for that entry in this class.
         */
        public static int FontFamily_fontProviderFallbackQuery = 2;


        public static int FontFamily_fontProviderFetchStrategy = 3;


        public static int FontFamily_fontProviderFetchTimeout = 4;


        public static int FontFamily_fontProviderPackage = 5;


        public static int FontFamily_fontProviderQuery = 6;


        public static int FontFamily_fontProviderSystemFontFamily = 7;


        /**
         * Ten entries: five without attr fields, whose index names start with android_, then five
         * that equal attr.font, fontStyle, fontVariationSettings, fontWeight and ttcIndex.
         */
        public static int[] FontFamilyFont = {

                16844082, 16844083, 16844095, 16844143, 16844144, 2130903556, 2130903566, 2130903567, 2130903568, 2130904301
        };


        public static int FontFamilyFont_android_font = 0;


        public static int FontFamilyFont_android_fontWeight = 1;


        public static int FontFamilyFont_android_fontStyle = 2;


        public static int FontFamilyFont_android_ttcIndex = 3;


        public static int FontFamilyFont_android_fontVariationSettings = 4;


        public static int FontFamilyFont_font = 5;


        public static int FontFamilyFont_fontStyle = 6;


        public static int FontFamilyFont_fontVariationSettings = 7;


        /**
         * FontFamilyFont[8] is 2130903568, equal to attr.fontWeight, while
         * FontFamilyFont_android_fontWeight = 1 selects a different value, 16844083.
         */
        public static int FontFamilyFont_fontWeight = 8;


        public static int FontFamilyFont_ttcIndex = 9;


        /**
         * Twelve entries, none of them values from attr; positions follow ascending value, so
         * GradientColor_android_centerColor = 7 selects 16843275, the eighth entry, while centerX
         * and centerY sit at 3 and 4.
         */
        public static int[] GradientColor = {

                16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
        };


        public static int GradientColor_android_startColor = 0;


        public static int GradientColor_android_endColor = 1;


        public static int GradientColor_android_type = 2;


        public static int GradientColor_android_centerX = 3;


        public static int GradientColor_android_centerY = 4;


        public static int GradientColor_android_gradientRadius = 5;


        public static int GradientColor_android_tileMode = 6;


        public static int GradientColor_android_centerColor = 7;


        public static int GradientColor_android_startX = 8;


        public static int GradientColor_android_startY = 9;


        public static int GradientColor_android_endX = 10;


        public static int GradientColor_android_endY = 11;


        /**
         * Its first entry, 16843173, is also ColorStateListItem[0], so both android_color
         * constants (each 0) select the same number.
         */
        public static int[] GradientColorItem = {

                16843173, 16844052
        };


        public static int GradientColorItem_android_color = 0;


        public static int GradientColorItem_android_offset = 1;

        /**
         * Like the other holders, this one cannot be instantiated.
         */
        private styleable() {}
    }

}
