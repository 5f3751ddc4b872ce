package sh.galvadex.hgame.crop;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int hgame_crop_loader_circle_path = 2130771997;
        public static int hgame_crop_loader_circle_scale = 2130771998;

        private anim() {
        }
    }

    public static final class attr {
        public static int hgame_crop_artv_ratio_title = 2130903478;
        public static int hgame_crop_artv_ratio_x = 2130903479;
        public static int hgame_crop_artv_ratio_y = 2130903480;
        public static int hgame_crop_aspect_ratio_x = 2130903481;
        public static int hgame_crop_aspect_ratio_y = 2130903482;
        public static int hgame_crop_circle_dimmed_layer = 2130903483;
        public static int hgame_crop_dimmed_color = 2130903484;
        public static int hgame_crop_frame_color = 2130903485;
        public static int hgame_crop_frame_stroke_size = 2130903486;
        public static int hgame_crop_grid_color = 2130903487;
        public static int hgame_crop_grid_column_count = 2130903488;
        public static int hgame_crop_grid_row_count = 2130903489;
        public static int hgame_crop_grid_stroke_size = 2130903490;
        public static int hgame_crop_show_frame = 2130903491;
        public static int hgame_crop_show_grid = 2130903492;
        public static int hgame_crop_show_oval_crop_frame = 2130903493;

        private attr() {
        }
    }

    public static final class color {
        public static int hgame_crop_color_active_aspect_ratio = 2131034260;
        public static int hgame_crop_color_active_controls_color = 2131034261;
        public static int hgame_crop_color_black = 2131034262;
        public static int hgame_crop_color_blaze_orange = 2131034263;
        public static int hgame_crop_color_crop_background = 2131034264;
        public static int hgame_crop_color_default_crop_frame = 2131034265;
        public static int hgame_crop_color_default_crop_grid = 2131034266;
        public static int hgame_crop_color_default_dimmed = 2131034267;
        public static int hgame_crop_color_default_logo = 2131034268;
        public static int hgame_crop_color_ebony_clay = 2131034269;
        public static int hgame_crop_color_heather = 2131034270;
        public static int hgame_crop_color_inactive_aspect_ratio = 2131034271;
        public static int hgame_crop_color_inactive_controls_color = 2131034272;
        public static int hgame_crop_color_progress_wheel_line = 2131034273;
        public static int hgame_crop_color_statusbar = 2131034274;
        public static int hgame_crop_color_toolbar = 2131034275;
        public static int hgame_crop_color_toolbar_widget = 2131034276;
        public static int hgame_crop_color_white = 2131034277;
        public static int hgame_crop_color_widget = 2131034278;
        public static int hgame_crop_color_widget_active = 2131034279;
        public static int hgame_crop_color_widget_background = 2131034280;
        public static int hgame_crop_color_widget_rotate_angle = 2131034281;
        public static int hgame_crop_color_widget_rotate_mid_line = 2131034282;
        public static int hgame_crop_color_widget_text = 2131034283;
        public static int hgame_crop_scale_text_view_selector = 2131034284;

        private color() {
        }
    }

    public static final class dimen {
        public static int hgame_crop_default_crop_frame_stoke_width = 2131099889;
        public static int hgame_crop_default_crop_grid_stoke_width = 2131099890;
        public static int hgame_crop_default_crop_logo_size = 2131099891;
        public static int hgame_crop_default_crop_rect_corner_touch_area_line_length = 2131099892;
        public static int hgame_crop_default_crop_rect_corner_touch_threshold = 2131099893;
        public static int hgame_crop_default_crop_rect_min_size = 2131099894;
        public static int hgame_crop_height_crop_aspect_ratio_text = 2131099895;
        public static int hgame_crop_height_divider_shadow = 2131099896;
        public static int hgame_crop_height_horizontal_wheel_progress_line = 2131099897;
        public static int hgame_crop_height_wrapper_controls = 2131099898;
        public static int hgame_crop_height_wrapper_states = 2131099899;
        public static int hgame_crop_margin_horizontal_wheel_progress_line = 2131099900;
        public static int hgame_crop_margin_top_controls_text = 2131099901;
        public static int hgame_crop_margin_top_widget_text = 2131099902;
        public static int hgame_crop_padding_crop_frame = 2131099903;
        public static int hgame_crop_progress_size = 2131099904;
        public static int hgame_crop_size_dot_scale_text_view = 2131099905;
        public static int hgame_crop_size_wrapper_rotate_button = 2131099906;
        public static int hgame_crop_text_size_controls_text = 2131099907;
        public static int hgame_crop_text_size_widget_text = 2131099908;
        public static int hgame_crop_width_horizontal_wheel_progress_line = 2131099909;
        public static int hgame_crop_width_middle_wheel_progress_line = 2131099910;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int hgame_crop_crop = 2131165375;
        public static int hgame_crop_ic_angle = 2131165376;
        public static int hgame_crop_ic_crop = 2131165377;
        public static int hgame_crop_ic_crop_unselected = 2131165378;
        public static int hgame_crop_ic_cross = 2131165379;
        public static int hgame_crop_ic_done = 2131165380;
        public static int hgame_crop_ic_next = 2131165381;
        public static int hgame_crop_ic_reset = 2131165382;
        public static int hgame_crop_ic_rotate = 2131165383;
        public static int hgame_crop_ic_rotate_unselected = 2131165384;
        public static int hgame_crop_ic_scale = 2131165385;
        public static int hgame_crop_ic_scale_unselected = 2131165386;
        public static int hgame_crop_rotate = 2131165387;
        public static int hgame_crop_scale = 2131165388;
        public static int hgame_crop_shadow_upside = 2131165389;
        public static int hgame_crop_vector_ic_crop = 2131165390;
        public static int hgame_crop_vector_loader = 2131165391;
        public static int hgame_crop_vector_loader_animated = 2131165392;
        public static int hgame_crop_wrapper_controls_shape = 2131165393;

        private drawable() {
        }
    }

    public static final class id {
        public static int hgame_crop_controls_shadow = 2131231113;
        public static int hgame_crop_controls_wrapper = 2131231114;
        public static int hgame_crop_frame = 2131231115;
        public static int hgame_crop_image_view_crop = 2131231116;
        public static int hgame_crop_image_view_logo = 2131231117;
        public static int hgame_crop_image_view_state_aspect_ratio = 2131231118;
        public static int hgame_crop_image_view_state_rotate = 2131231119;
        public static int hgame_crop_image_view_state_scale = 2131231120;
        public static int hgame_crop_layout_aspect_ratio = 2131231121;
        public static int hgame_crop_layout_rotate_wheel = 2131231122;
        public static int hgame_crop_layout_scale_wheel = 2131231123;
        public static int hgame_crop_menu_crop = 2131231124;
        public static int hgame_crop_menu_loader = 2131231125;
        public static int hgame_crop_photobox = 2131231126;
        public static int hgame_crop_rotate_scroll_wheel = 2131231127;
        public static int hgame_crop_scale_scroll_wheel = 2131231128;
        public static int hgame_crop_state_aspect_ratio = 2131231129;
        public static int hgame_crop_state_rotate = 2131231130;
        public static int hgame_crop_state_scale = 2131231131;
        public static int hgame_crop_text_view_crop = 2131231132;
        public static int hgame_crop_text_view_rotate = 2131231133;
        public static int hgame_crop_text_view_scale = 2131231134;
        public static int hgame_crop_toolbar = 2131231135;
        public static int hgame_crop_toolbar_title = 2131231136;
        public static int hgame_crop_ucrop = 2131231137;
        public static int hgame_crop_view_overlay = 2131231138;
        public static int hgame_crop_wrapper_controls = 2131231139;
        public static int hgame_crop_wrapper_reset_rotate = 2131231140;
        public static int hgame_crop_wrapper_rotate_by_angle = 2131231141;
        public static int hgame_crop_wrapper_states = 2131231142;

        private id() {
        }
    }

    public static final class integer {
        public static int hgame_crop_progress_loading_anim_time = 2131296265;

        private integer() {
        }
    }

    public static final class layout {
        public static int hgame_crop_activity_photobox = 2131427419;
        public static int hgame_crop_aspect_ratio = 2131427420;
        public static int hgame_crop_controls = 2131427421;
        public static int hgame_crop_fragment_photobox = 2131427422;
        public static int hgame_crop_layout_rotate_wheel = 2131427423;
        public static int hgame_crop_layout_scale_wheel = 2131427424;
        public static int hgame_crop_view = 2131427425;

        private layout() {
        }
    }

    public static final class menu {
        public static int hgame_crop_menu_activity = 2131492865;

        private menu() {
        }
    }

    public static final class string {
        public static int hgame_crop_crop = 2131755165;
        public static int hgame_crop_error_input_data_is_absent = 2131755166;
        public static int hgame_crop_label_edit_photo = 2131755167;
        public static int hgame_crop_label_original = 2131755168;
        public static int hgame_crop_menu_crop = 2131755169;
        public static int hgame_crop_mutate_exception_hint = 2131755170;
        public static int hgame_crop_rotate = 2131755171;
        public static int hgame_crop_scale = 2131755172;

        private string() {
        }
    }

    public static final class style {
        public static int hgame_crop_AvatarTheme = 2131821361;
        public static int hgame_crop_ImageViewWidgetIcon = 2131821362;
        public static int hgame_crop_TextViewCropAspectRatio = 2131821363;
        public static int hgame_crop_TextViewWidget = 2131821364;
        public static int hgame_crop_TextViewWidgetText = 2131821365;
        public static int hgame_crop_WrapperIconState = 2131821366;
        public static int hgame_crop_WrapperRotateButton = 2131821367;

        private style() {
        }
    }

    public static final class styleable {
        public static int hgame_crop_AspectRatioTextView_hgame_crop_artv_ratio_title = 0;
        public static int hgame_crop_AspectRatioTextView_hgame_crop_artv_ratio_x = 1;
        public static int hgame_crop_AspectRatioTextView_hgame_crop_artv_ratio_y = 2;
        public static int hgame_crop_UCropView_hgame_crop_aspect_ratio_x = 0;
        public static int hgame_crop_UCropView_hgame_crop_aspect_ratio_y = 1;
        public static int hgame_crop_UCropView_hgame_crop_circle_dimmed_layer = 2;
        public static int hgame_crop_UCropView_hgame_crop_dimmed_color = 3;
        public static int hgame_crop_UCropView_hgame_crop_frame_color = 4;
        public static int hgame_crop_UCropView_hgame_crop_frame_stroke_size = 5;
        public static int hgame_crop_UCropView_hgame_crop_grid_color = 6;
        public static int hgame_crop_UCropView_hgame_crop_grid_column_count = 7;
        public static int hgame_crop_UCropView_hgame_crop_grid_row_count = 8;
        public static int hgame_crop_UCropView_hgame_crop_grid_stroke_size = 9;
        public static int hgame_crop_UCropView_hgame_crop_show_frame = 10;
        public static int hgame_crop_UCropView_hgame_crop_show_grid = 11;
        public static int hgame_crop_UCropView_hgame_crop_show_oval_crop_frame = 12;
        public static int[] hgame_crop_AspectRatioTextView = {R.attr.hgame_crop_artv_ratio_title, R.attr.hgame_crop_artv_ratio_x, R.attr.hgame_crop_artv_ratio_y};
        public static int[] hgame_crop_UCropView = {R.attr.hgame_crop_aspect_ratio_x, R.attr.hgame_crop_aspect_ratio_y, R.attr.hgame_crop_circle_dimmed_layer, R.attr.hgame_crop_dimmed_color, R.attr.hgame_crop_frame_color, R.attr.hgame_crop_frame_stroke_size, R.attr.hgame_crop_grid_color, R.attr.hgame_crop_grid_column_count, R.attr.hgame_crop_grid_row_count, R.attr.hgame_crop_grid_stroke_size, R.attr.hgame_crop_show_frame, R.attr.hgame_crop_show_grid, R.attr.hgame_crop_show_oval_crop_frame};

        private styleable() {
        }
    }
}
