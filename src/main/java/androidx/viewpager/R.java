package androidx.viewpager;

public final class R {

    private R() {}

    public static final class attr {

        public static int alpha = 2130968622;
        public static int font = 2130969071;
        public static int fontProviderAuthority = 2130969073;
        public static int fontProviderCerts = 2130969074;
        public static int fontProviderFetchStrategy = 2130969076;
        public static int fontProviderFetchTimeout = 2130969077;
        public static int fontProviderPackage = 2130969078;
        public static int fontProviderQuery = 2130969079;
        public static int fontStyle = 2130969081;
        public static int fontVariationSettings = 2130969082;
        public static int fontWeight = 2130969083;
        public static int ttcIndex = 2130969769;

        private attr() {}
    }

    public static final class color {

        public static int notification_action_color_filter = 2131100421;
        public static int notification_icon_bg_color = 2131100422;
        public static int ripple_material_light = 2131100432;
        public static int secondary_text_default_material_light = 2131100434;

        private color() {}
    }

    public static final class dimen {

        public static int compat_button_inset_horizontal_material = 2131165270;
        public static int compat_button_inset_vertical_material = 2131165271;
        public static int compat_button_padding_horizontal_material = 2131165272;
        public static int compat_button_padding_vertical_material = 2131165273;
        public static int compat_control_corner_material = 2131165274;
        public static int compat_notification_large_icon_max_height = 2131165275;
        public static int compat_notification_large_icon_max_width = 2131165276;
        public static int notification_action_icon_size = 2131165999;
        public static int notification_action_text_size = 2131166000;
        public static int notification_big_circle_margin = 2131166001;
        public static int notification_content_margin_start = 2131166002;
        public static int notification_large_icon_height = 2131166003;
        public static int notification_large_icon_width = 2131166004;
        public static int notification_main_column_padding_top = 2131166005;
        public static int notification_media_narrow_margin = 2131166006;
        public static int notification_right_icon_size = 2131166007;
        public static int notification_right_side_padding_top = 2131166008;
        public static int notification_small_icon_background_padding = 2131166009;
        public static int notification_small_icon_size_as_large = 2131166010;
        public static int notification_subtext_size = 2131166011;
        public static int notification_top_pad = 2131166012;
        public static int notification_top_pad_large_text = 2131166013;

        private dimen() {}
    }

    public static final class drawable {

        public static int notification_action_background = 2131231074;
        public static int notification_bg = 2131231075;
        public static int notification_bg_low = 2131231076;
        public static int notification_bg_low_normal = 2131231077;
        public static int notification_bg_low_pressed = 2131231078;
        public static int notification_bg_normal = 2131231079;
        public static int notification_bg_normal_pressed = 2131231080;
        public static int notification_icon_background = 2131231081;
        public static int notification_template_icon_bg = 2131231083;
        public static int notification_template_icon_low_bg = 2131231084;
        public static int notification_tile_bg = 2131231085;
        public static int notify_panel_notification_icon_bg = 2131231086;

        private drawable() {}
    }

    public static final class id {

        public static int action_container = 2131361849;
        public static int action_divider = 2131361851;
        public static int action_image = 2131361852;
        public static int action_text = 2131361858;
        public static int actions = 2131361859;
        public static int async = 2131361872;
        public static int blocking = 2131361883;
        public static int chronometer = 2131361914;
        public static int forever = 2131362056;
        public static int icon = 2131362073;
        public static int icon_group = 2131362074;
        public static int info = 2131362081;
        public static int italic = 2131362088;
        public static int line1 = 2131362099;
        public static int line3 = 2131362100;
        public static int normal = 2131362191;
        public static int notification_background = 2131362192;
        public static int notification_main_column = 2131362193;
        public static int notification_main_column_container = 2131362194;
        public static int right_icon = 2131362245;
        public static int right_side = 2131362246;
        public static int tag_transition_group = 2131362330;
        public static int tag_unhandled_key_event_manager = 2131362331;
        public static int tag_unhandled_key_listeners = 2131362332;
        public static int text = 2131362334;
        public static int text2 = 2131362335;
        public static int time = 2131362351;
        public static int title = 2131362352;

        private id() {}
    }

    public static final class integer {

        public static int status_bar_notification_info_maxnum = 2131427398;

        private integer() {}
    }

    public static final class layout {

        public static int notification_action = 2131558509;
        public static int notification_action_tombstone = 2131558510;
        public static int notification_template_custom_big = 2131558511;
        public static int notification_template_icon_group = 2131558512;
        public static int notification_template_part_chronometer = 2131558513;
        public static int notification_template_part_time = 2131558514;

        private layout() {}
    }

    public static final class string {

        public static int status_bar_notification_info_overflow = 2131886322;

        private string() {}
    }

    public static final class style {

        public static int TextAppearance_Compat_Notification = 2131952099;
        public static int TextAppearance_Compat_Notification_Info = 2131952100;
        public static int TextAppearance_Compat_Notification_Line2 = 2131952101;
        public static int TextAppearance_Compat_Notification_Time = 2131952102;
        public static int TextAppearance_Compat_Notification_Title = 2131952103;
        public static int Widget_Compat_NotificationActionContainer = 2131952464;
        public static int Widget_Compat_NotificationActionText = 2131952465;

        private style() {}
    }

    public static final class styleable {

        public static int[] ColorStateListItem;
        public static int ColorStateListItem_alpha;
        public static int ColorStateListItem_android_alpha;
        public static int ColorStateListItem_android_color;
        public static int ColorStateListItem_android_lStar;
        public static int ColorStateListItem_lStar;
        public static int[] FontFamily;
        public static int[] FontFamilyFont;
        public static int FontFamilyFont_android_font;
        public static int FontFamilyFont_android_fontStyle;
        public static int FontFamilyFont_android_fontVariationSettings;
        public static int FontFamilyFont_android_fontWeight;
        public static int FontFamilyFont_android_ttcIndex;
        public static int FontFamilyFont_font;
        public static int FontFamilyFont_fontStyle;
        public static int FontFamilyFont_fontVariationSettings;
        public static int FontFamilyFont_fontWeight;
        public static int FontFamilyFont_ttcIndex;
        public static int FontFamily_fontProviderAuthority;
        public static int FontFamily_fontProviderCerts;
        public static int FontFamily_fontProviderFallbackQuery;
        public static int FontFamily_fontProviderFetchStrategy;
        public static int FontFamily_fontProviderFetchTimeout;
        public static int FontFamily_fontProviderPackage;
        public static int FontFamily_fontProviderQuery;
        public static int FontFamily_fontProviderSystemFontFamily;
        public static int[] GradientColor;
        public static int[] GradientColorItem;
        public static int GradientColorItem_android_color;
        public static int GradientColorItem_android_offset;
        public static int GradientColor_android_centerColor;
        public static int GradientColor_android_centerX;
        public static int GradientColor_android_centerY;
        public static int GradientColor_android_endColor;
        public static int GradientColor_android_endX;
        public static int GradientColor_android_endY;
        public static int GradientColor_android_gradientRadius;
        public static int GradientColor_android_startColor;
        public static int GradientColor_android_startX;
        public static int GradientColor_android_startY;
        public static int GradientColor_android_tileMode;
        public static int GradientColor_android_type;

        static {
            GradientColor_android_startColor = 0;
            GradientColor_android_endColor = 1;
            GradientColor_android_type = 2;
            GradientColor_android_centerX = 3;
            GradientColor_android_centerY = 4;
            GradientColor_android_gradientRadius = 5;
            GradientColor_android_tileMode = 6;
            GradientColor_android_centerColor = 7;
            GradientColor_android_startX = 8;
            GradientColor_android_startY = 9;
            GradientColor_android_endX = 10;
            GradientColor_android_endY = 11;
            ColorStateListItem_android_color = 0;
            ColorStateListItem_android_alpha = 1;
            ColorStateListItem_android_lStar = 2;
            ColorStateListItem_alpha = 3;
            ColorStateListItem_lStar = 4;
            GradientColorItem_android_color = 0;
            GradientColorItem_android_offset = 1;
            FontFamily_fontProviderAuthority = 0;
            FontFamily_fontProviderCerts = 1;
            FontFamily_fontProviderFallbackQuery = 2;
            FontFamily_fontProviderFetchStrategy = 3;
            FontFamily_fontProviderFetchTimeout = 4;
            FontFamily_fontProviderPackage = 5;
            FontFamily_fontProviderQuery = 6;
            FontFamily_fontProviderSystemFontFamily = 7;
            FontFamilyFont_android_font = 0;
            FontFamilyFont_android_fontWeight = 1;
            FontFamilyFont_android_fontStyle = 2;
            FontFamilyFont_android_ttcIndex = 3;
            FontFamilyFont_android_fontVariationSettings = 4;
            FontFamilyFont_font = 5;
            FontFamilyFont_fontStyle = 6;
            FontFamilyFont_fontVariationSettings = 7;
            FontFamilyFont_fontWeight = 8;
            FontFamilyFont_ttcIndex = 9;
            ColorStateListItem = new int[] {
                        16843173,
                        16843551,
                        16844359,
                        2130968622,
                        2130969178
                    };
            FontFamily = new int[] {
                        2130969073,
                        2130969074,
                        2130969075,
                        2130969076,
                        2130969077,
                        2130969078,
                        2130969079,
                        2130969080
                    };
            FontFamilyFont = new int[] {
                        16844082,
                        16844083,
                        16844095,
                        16844143,
                        16844144,
                        2130969071,
                        2130969081,
                        2130969082,
                        2130969083,
                        2130969769
                    };
            GradientColor = new int[] {
                        16843165,
                        16843166,
                        16843169,
                        16843170,
                        16843171,
                        16843172,
                        16843265,
                        16843275,
                        16844048,
                        16844049,
                        16844050,
                        16844051
                    };
            GradientColorItem = new int[] {
                        16843173,
                        16844052
                    };
        }
    }
}
