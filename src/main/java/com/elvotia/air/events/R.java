package com.elvotia.air.events;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int font = 2130968784;
        public static final int fontProviderAuthority = 2130968787;
        public static final int fontProviderCerts = 2130968788;
        public static final int fontProviderFetchStrategy = 2130968789;
        public static final int fontProviderFetchTimeout = 2130968790;
        public static final int fontProviderPackage = 2130968791;
        public static final int fontProviderQuery = 2130968792;
        public static final int fontStyle = 2130968793;
        public static final int fontWeight = 2130968794;

        private attr() {
        }
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;

        private bool() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131099793;
        public static final int notification_icon_bg_color = 2131099794;
        public static final int ripple_material_light = 2131099811;
        public static final int secondary_text_default_material_light = 2131099813;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165267;
        public static final int compat_button_inset_vertical_material = 2131165268;
        public static final int compat_button_padding_horizontal_material = 2131165269;
        public static final int compat_button_padding_vertical_material = 2131165270;
        public static final int compat_control_corner_material = 2131165271;
        public static final int notification_action_icon_size = 2131165367;
        public static final int notification_action_text_size = 2131165368;
        public static final int notification_big_circle_margin = 2131165369;
        public static final int notification_content_margin_start = 2131165370;
        public static final int notification_large_icon_height = 2131165371;
        public static final int notification_large_icon_width = 2131165372;
        public static final int notification_main_column_padding_top = 2131165373;
        public static final int notification_media_narrow_margin = 2131165374;
        public static final int notification_right_icon_size = 2131165375;
        public static final int notification_right_side_padding_top = 2131165376;
        public static final int notification_small_icon_background_padding = 2131165377;
        public static final int notification_small_icon_size_as_large = 2131165378;
        public static final int notification_subtext_size = 2131165379;
        public static final int notification_top_pad = 2131165380;
        public static final int notification_top_pad_large_text = 2131165381;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131231347;
        public static final int notification_bg = 2131231348;
        public static final int notification_bg_low = 2131231349;
        public static final int notification_bg_low_normal = 2131231350;
        public static final int notification_bg_low_pressed = 2131231351;
        public static final int notification_bg_normal = 2131231352;
        public static final int notification_bg_normal_pressed = 2131231353;
        public static final int notification_icon_background = 2131231355;
        public static final int notification_template_icon_bg = 2131231356;
        public static final int notification_template_icon_low_bg = 2131231357;
        public static final int notification_tile_bg = 2131231358;
        public static final int notify_panel_notification_icon_bg = 2131231359;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131296280;
        public static final int action_divider = 2131296283;
        public static final int action_image = 2131296286;
        public static final int action_text = 2131296292;
        public static final int actions = 2131296293;
        public static final int async = 2131296394;
        public static final int blocking = 2131296405;
        public static final int chronometer = 2131296469;
        public static final int forever = 2131296620;
        public static final int icon = 2131296699;
        public static final int icon_group = 2131296701;
        public static final int info = 2131296722;
        public static final int italic = 2131296733;
        public static final int line1 = 2131296782;
        public static final int line3 = 2131296783;
        public static final int normal = 2131296888;
        public static final int notification_background = 2131296889;
        public static final int notification_main_column = 2131296890;
        public static final int notification_main_column_container = 2131296891;
        public static final int right_icon = 2131296956;
        public static final int right_side = 2131296957;
        public static final int text = 2131297076;
        public static final int text2 = 2131297077;
        public static final int time = 2131297087;
        public static final int title = 2131297089;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361802;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131427567;
        public static final int notification_action_tombstone = 2131427568;
        public static final int notification_template_custom_big = 2131427575;
        public static final int notification_template_icon_group = 2131427576;
        public static final int notification_template_part_chronometer = 2131427580;
        public static final int notification_template_part_time = 2131427581;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131821158;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131886346;
        public static final int TextAppearance_Compat_Notification_Info = 2131886347;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886349;
        public static final int TextAppearance_Compat_Notification_Time = 2131886352;
        public static final int TextAppearance_Compat_Notification_Title = 2131886354;
        public static final int Widget_Compat_NotificationActionContainer = 2131886476;
        public static final int Widget_Compat_NotificationActionText = 2131886477;

        private style() {
        }
    }

    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, R.attr.font, R.attr.fontStyle, R.attr.fontWeight};

        private styleable() {
        }
    }
}
