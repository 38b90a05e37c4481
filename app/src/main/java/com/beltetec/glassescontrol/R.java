package com.beltetec.glassescontrol;

/**
 * @noinspection ALL
 */
public final class R {
    private R() {
    }

    public static final class anim {
        public static final int loading_anim = 2130772001;

        private anim() {
        }
    }

    public static final class attr {
        public static final int switch_desc = 2130904029;
        public static final int switch_icon = 2130904030;
        public static final int switch_title = 2130904031;

        private attr() {
        }
    }

    public static final class color {
        public static final int black = 2131034145;
        public static final int purple_200 = 2131034736;
        public static final int purple_500 = 2131034737;
        public static final int purple_700 = 2131034738;
        public static final int teal_200 = 2131034751;
        public static final int teal_700 = 2131034752;
        public static final int tv_home_color = 2131034755;
        public static final int tv_home_sub_color = 2131034756;
        public static final int tv_item_color = 2131034757;
        public static final int tv_item_sub_color = 2131034758;
        public static final int white = 2131034759;

        private color() {
        }
    }

    public static final class dimen {
        public static final int title_bold = 2131100346;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int check_box_no = 2131165314;
        public static final int check_box_ok = 2131165315;
        public static final int dialog_bg = 2131165321;
        public static final int dialog_line = 2131165322;
        public static final int dividing_line = 2131165323;
        public static final int fm_update = 2131165324;
        public static final int frame1 = 2131165325;
        public static final int frame10 = 2131165326;
        public static final int frame11 = 2131165327;
        public static final int frame12 = 2131165328;
        public static final int frame13 = 2131165329;
        public static final int frame14 = 2131165330;
        public static final int frame15 = 2131165331;
        public static final int frame16 = 2131165332;
        public static final int frame17 = 2131165333;
        public static final int frame18 = 2131165334;
        public static final int frame19 = 2131165335;
        public static final int frame2 = 2131165336;
        public static final int frame20 = 2131165337;
        public static final int frame21 = 2131165338;
        public static final int frame22 = 2131165339;
        public static final int frame23 = 2131165340;
        public static final int frame24 = 2131165341;
        public static final int frame25 = 2131165342;
        public static final int frame26 = 2131165343;
        public static final int frame27 = 2131165344;
        public static final int frame28 = 2131165345;
        public static final int frame29 = 2131165346;
        public static final int frame3 = 2131165347;
        public static final int frame30 = 2131165348;
        public static final int frame31 = 2131165349;
        public static final int frame32 = 2131165350;
        public static final int frame33 = 2131165351;
        public static final int frame34 = 2131165352;
        public static final int frame35 = 2131165353;
        public static final int frame36 = 2131165354;
        public static final int frame37 = 2131165355;
        public static final int frame38 = 2131165356;
        public static final int frame39 = 2131165357;
        public static final int frame4 = 2131165358;
        public static final int frame40 = 2131165359;
        public static final int frame41 = 2131165360;
        public static final int frame42 = 2131165361;
        public static final int frame43 = 2131165362;
        public static final int frame44 = 2131165363;
        public static final int frame5 = 2131165364;
        public static final int frame6 = 2131165365;
        public static final int frame7 = 2131165366;
        public static final int frame8 = 2131165367;
        public static final int frame9 = 2131165368;
        public static final int ic_launcher_background = 2131165373;
        public static final int ic_launcher_foreground = 2131165374;
        public static final int item_add = 2131165383;
        public static final int item_bg = 2131165384;
        public static final int item_delete_icon = 2131165385;
        public static final int loading_animation_list = 2131165386;
        public static final int loading_shape = 2131165387;
        public static final int ota_failed = 2131165459;
        public static final int ota_success = 2131165460;
        public static final int progress_bar_drawable = 2131165461;
        public static final int select_bg = 2131165462;
        public static final int shape_toast_corner = 2131165463;
        public static final int status_normal = 2131165464;
        public static final int status_sdk_failed = 2131165465;
        public static final int status_sdk_success = 2131165466;
        public static final int switch_off = 2131165467;
        public static final int switch_on = 2131165468;
        public static final int unselect_bg = 2131165472;

        private drawable() {
        }
    }

    public static final class font {
        public static final int sour_gummy_expanded_bold = 2131230720;
        public static final int sour_gummy_expanded_extra_light = 2131230721;
        public static final int sour_gummy_expanded_regular = 2131230722;

        private font() {
        }
    }

    public static final class id {
        public static final int cl_root = 2131296371;
        public static final int fl_app = 2131296448;
        public static final int iv_60hz = 2131296483;
        public static final int iv_72hz = 2131296484;
        public static final int iv_90hz = 2131296485;
        public static final int iv_check_box = 2131296486;
        public static final int iv_delete = 2131296487;
        public static final int iv_fm_update = 2131296488;
        public static final int iv_icon = 2131296489;
        public static final int iv_loading = 2131296490;
        public static final int iv_result_icon = 2131296491;
        public static final int iv_status = 2131296492;
        public static final int iv_switch = 2131296493;
        public static final int ll_add_app = 2131296506;
        public static final int ll_select_app = 2131296507;
        public static final int pb_progress = 2131296601;
        public static final int rv_view = 2131296620;
        public static final int siv_mirror = 2131296665;
        public static final int siv_osd = 2131296666;
        public static final int siv_uvc = 2131296667;
        public static final int tv_auto_app = 2131296745;
        public static final int tv_cancel = 2131296746;
        public static final int tv_confirm = 2131296747;
        public static final int tv_confirm_title = 2131296748;
        public static final int tv_error = 2131296749;
        public static final int tv_fm = 2131296750;
        public static final int tv_fm_version = 2131296751;
        public static final int tv_fps = 2131296752;
        public static final int tv_got_it = 2131296753;
        public static final int tv_loading = 2131296754;
        public static final int tv_name = 2131296755;
        public static final int tv_not_remind = 2131296756;
        public static final int tv_pkg_name = 2131296757;
        public static final int tv_restart = 2131296758;
        public static final int tv_result_title = 2131296759;
        public static final int tv_sdk_version = 2131296760;
        public static final int tv_status = 2131296761;
        public static final int tv_status_title = 2131296762;
        public static final int tv_subtitle = 2131296763;
        public static final int tv_switch_desc = 2131296764;
        public static final int tv_switch_title = 2131296765;
        public static final int tv_title = 2131296766;
        public static final int tv_top = 2131296767;
        public static final int view_line = 2131296774;
        public static final int view_line0 = 2131296775;
        public static final int view_line2 = 2131296776;
        public static final int view_line3 = 2131296777;
        public static final int view_line4 = 2131296778;
        public static final int view_line5 = 2131296779;
        private id() {
        }
    }

    public static final class layout {
        public static final int activity_home = 2131492892;
        public static final int fragment_confirm_ota = 2131492909;
        public static final int fragment_progress_ota = 2131492910;
        public static final int fragment_result_ota = 2131492911;
        public static final int fragment_select_app = 2131492912;
        public static final int item_app_info = 2131492913;
        public static final int loading = 2131492914;
        public static final int switch_item_view = 2131492976;
        public static final int toast_custom = 2131492977;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_background = 2131623937;
        public static final int ic_launcher_foreground = 2131623938;
        public static final int ic_launcher_round = 2131623939;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131755036;
        public static final int app_permission_denied = 2131755037;
        public static final int auto_failed_mr_app_uninstall = 2131755039;
        public static final int change_refresh_rate_tips = 2131755046;
        public static final int error1 = 2131755051;
        public static final int error10 = 2131755052;
        public static final int error2 = 2131755053;
        public static final int error5 = 2131755054;
        public static final int error6 = 2131755055;
        public static final int error8 = 2131755056;
        public static final int mirror_desc = 2131755098;
        public static final int mirror_title = 2131755099;
        public static final int osd_desc = 2131755162;
        public static final int osd_title = 2131755163;
        public static final int ota_fm_latest = 2131755164;
        public static final int ota_ready_update_close_sdk = 2131755165;
        public static final int please_plug_in_glasses = 2131755171;
        public static final int sdk_failed = 2131755172;
        public static final int sdk_success = 2131755173;
        public static final int sdk_success_mirror = 2131755174;
        public static final int switch_tips = 2131755182;
        public static final int usb_permission_denied = 2131755183;
        public static final int uvc_desc = 2131755184;
        public static final int uvc_title = 2131755185;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_GlassesControlManager = 2131821080;
        public static final int theme_dialog = 2131821638;
        public static final int theme_dialog_fragment = 2131821639;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] SwitchItemView = {
                2130904029, 2130904030, 2130904031
        };
        public static final int SwitchItemView_switch_desc = 0;
        public static final int SwitchItemView_switch_icon = 1;
        public static final int SwitchItemView_switch_title = 2;

        private styleable() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131951616;

        private xml() {
        }
    }
}
