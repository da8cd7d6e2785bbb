package io.torrafen.arc.alpha2;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f080000;
        public static int wallpaper_name = 0x7f080008;
        public static int wallpaper_desc = 0x7f080007;
        public static int glass_name = 0x7f080001;
        public static int o25_home_name = 0x7f080003;
        public static int o25_wallpaper_name = 0x7f080005;
        public static int o25_wallpaper_desc = 0x7f080004;
        public static int saver_name = 0x7f080006;
        public static int o25_gallery_name = 0x7f080002;
    }

    public static final class bool {
        private bool() {
        }

        public static int kit_ccc = 0x7f010000;
        public static int tv_build = 0x7f010001;
        public static int wear_build = 0x7f010002;
    }

    public static final class font {
        private font() {
        }

        public static int bricolage_bold = 0x7f040002;
        public static int atkinson_regular = 0x7f040001;
        public static int atkinson_bold = 0x7f040000;
    }

    public static final class raw {
        private raw() {
        }

        public static int alpha2_ca = 0x7f070000;
    }

    public static final class xml {
        private xml() {
        }

        public static int wallpaper = 0x7f0a0002;
        public static int sky_wallpaper = 0x7f0a0001;
        public static int network_security_config = 0x7f0a0000;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_alpha2_fg = 0x7f030000;
        public static int ic_wake = 0x7f030001;
        public static int o24_ic_activity = 0x7f030002;
        public static int o24_ic_archive = 0x7f030003;
        public static int o24_ic_bell = 0x7f030004;
        public static int o24_ic_bluetooth = 0x7f030005;
        public static int o24_ic_bookmark = 0x7f030006;
        public static int o24_ic_building_2 = 0x7f030007;
        public static int o24_ic_calendar_days = 0x7f030008;
        public static int o24_ic_chevron_right = 0x7f030009;
        public static int o24_ic_circle_check = 0x7f03000a;
        public static int o24_ic_circle_pause = 0x7f03000b;
        public static int o24_ic_circle_plus = 0x7f03000c;
        public static int o24_ic_clipboard_list = 0x7f03000d;
        public static int o24_ic_clock = 0x7f03000e;
        public static int o24_ic_cloud_sun = 0x7f03000f;
        public static int o24_ic_door_open = 0x7f030010;
        public static int o24_ic_eye = 0x7f030011;
        public static int o24_ic_flame = 0x7f030012;
        public static int o24_ic_hard_hat = 0x7f030013;
        public static int o24_ic_history = 0x7f030014;
        public static int o24_ic_house = 0x7f030015;
        public static int o24_ic_image = 0x7f030016;
        public static int o24_ic_key_round = 0x7f030017;
        public static int o24_ic_languages = 0x7f030018;
        public static int o24_ic_layout_grid = 0x7f030019;
        public static int o24_ic_library = 0x7f03001a;
        public static int o24_ic_log_out = 0x7f03001b;
        public static int o24_ic_map = 0x7f03001c;
        public static int o24_ic_message_square_text = 0x7f03001d;
        public static int o24_ic_monitor = 0x7f03001e;
        public static int o24_ic_moon = 0x7f03001f;
        public static int o24_ic_moon_star = 0x7f030020;
        public static int o24_ic_palette = 0x7f030021;
        public static int o24_ic_play = 0x7f030022;
        public static int o24_ic_radio = 0x7f030023;
        public static int o24_ic_scan_line = 0x7f030024;
        public static int o24_ic_server = 0x7f030025;
        public static int o24_ic_settings = 0x7f030026;
        public static int o24_ic_smartphone = 0x7f030027;
        public static int o24_ic_sun = 0x7f030028;
        public static int o24_ic_tv = 0x7f030029;
        public static int o24_ic_unlink = 0x7f03002a;
        public static int o24_ic_upload = 0x7f03002b;
        public static int o24_ic_user_round = 0x7f03002c;
        public static int o24_ic_users = 0x7f03002d;
        public static int o24_ic_watch = 0x7f03002e;
        public static int o24_ic_wifi = 0x7f03002f;
        public static int o24_ill_doorway = 0x7f030030;
        public static int o24_ill_night = 0x7f030031;
        public static int o24_ill_office = 0x7f030032;
        public static int o24_ill_record = 0x7f030033;
        public static int o24_ill_room = 0x7f030034;
        public static int o24_ill_table = 0x7f030035;
        public static int o24_photo_living = 0x7f030036;
        public static int o24_photo_office = 0x7f030037;
        public static int o24_photo_studio = 0x7f030038;
        public static int o24_photo_table = 0x7f030039;
        public static int o25_ic_bed_double = 0x7f03003a;
        public static int o25_ic_briefcase = 0x7f03003b;
        public static int o25_ic_camera = 0x7f03003c;
        public static int o25_ic_cloud = 0x7f03003d;
        public static int o25_ic_cloud_rain = 0x7f03003e;
        public static int o25_ic_cloud_snow = 0x7f03003f;
        public static int o25_ic_factory = 0x7f030040;
        public static int o25_ic_folder = 0x7f030041;
        public static int o25_ic_gamepad_2 = 0x7f030042;
        public static int o25_ic_gauge = 0x7f030043;
        public static int o25_ic_globe = 0x7f030044;
        public static int o25_ic_graduation_cap = 0x7f030045;
        public static int o25_ic_guitar = 0x7f030046;
        public static int o25_ic_hammer = 0x7f030047;
        public static int o25_ic_landmark = 0x7f030048;
        public static int o25_ic_map_pin = 0x7f030049;
        public static int o25_ic_message_square = 0x7f03004a;
        public static int o25_ic_music = 0x7f03004b;
        public static int o25_ic_newspaper = 0x7f03004c;
        public static int o25_ic_paw_print = 0x7f03004d;
        public static int o25_ic_phone = 0x7f03004e;
        public static int o25_ic_plus = 0x7f03004f;
        public static int o25_ic_receipt = 0x7f030050;
        public static int o25_ic_ruler = 0x7f030051;
        public static int o25_ic_scale = 0x7f030052;
        public static int o25_ic_scroll_text = 0x7f030053;
        public static int o25_ic_shield = 0x7f030054;
        public static int o25_ic_sparkles = 0x7f030055;
        public static int o25_ic_sprout = 0x7f030056;
        public static int o25_ic_stethoscope = 0x7f030057;
        public static int o25_ic_target = 0x7f030058;
        public static int o25_ic_thermometer = 0x7f030059;
        public static int o25_ic_trees = 0x7f03005a;
        public static int o25_ic_truck = 0x7f03005b;
        public static int o25_ic_wallet = 0x7f03005c;
        public static int o25_ic_wrench = 0x7f03005d;
        public static int o26_ic_home_cpu = 0x7f03005e;
        public static int o26_ic_home_eye_off = 0x7f03005f;
        public static int o26_ic_home_grip = 0x7f030060;
        public static int o26_ic_home_info = 0x7f030061;
        public static int o26_ic_home_maximize_2 = 0x7f030062;
        public static int o26_ic_home_move = 0x7f030063;
        public static int o26_ic_home_orbit = 0x7f030064;
        public static int o26_ic_home_search = 0x7f030065;
        public static int o26_ic_home_share_2 = 0x7f030066;
        public static int o26_ic_home_type = 0x7f030067;
        public static int o26_ic_home_x = 0x7f030068;
        public static int o26_ic_sense_compass = 0x7f030069;
        public static int o26_ic_sense_eye_off = 0x7f03006a;
        public static int o26_ic_sense_fingerprint = 0x7f03006b;
        public static int o26_ic_sense_footprints = 0x7f03006c;
        public static int o26_ic_sense_map_pin_off = 0x7f03006d;
        public static int o26_ic_sense_mic = 0x7f03006e;
        public static int o26_ic_sense_nfc = 0x7f03006f;
        public static int o26_ic_sense_scan_qr_code = 0x7f030070;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f060000;
    }

    public static final class color {
        private color() {
        }

        public static int night = 0x7f020000;
        public static int o24_bad = 0x7f020001;
        public static int o24_eve_accent = 0x7f020002;
        public static int o24_eve_accent_pressed = 0x7f020003;
        public static int o24_eve_accent_soft = 0x7f020004;
        public static int o24_eve_bg = 0x7f020005;
        public static int o24_eve_ink = 0x7f020006;
        public static int o24_eve_ink_2 = 0x7f020007;
        public static int o24_eve_line = 0x7f020008;
        public static int o24_eve_live = 0x7f020009;
        public static int o24_eve_live_soft = 0x7f02000a;
        public static int o24_eve_on_accent = 0x7f02000b;
        public static int o24_eve_shadow = 0x7f02000c;
        public static int o24_eve_surface = 0x7f02000d;
        public static int o24_eve_surface_2 = 0x7f02000e;
        public static int o24_home_accent = 0x7f02000f;
        public static int o24_home_accent_pressed = 0x7f020010;
        public static int o24_home_accent_soft = 0x7f020011;
        public static int o24_home_bg = 0x7f020012;
        public static int o24_home_ink = 0x7f020013;
        public static int o24_home_ink_2 = 0x7f020014;
        public static int o24_home_line = 0x7f020015;
        public static int o24_home_live = 0x7f020016;
        public static int o24_home_live_soft = 0x7f020017;
        public static int o24_home_on_accent = 0x7f020018;
        public static int o24_home_shadow = 0x7f020019;
        public static int o24_home_surface = 0x7f02001a;
        public static int o24_home_surface_2 = 0x7f02001b;
        public static int o24_icon = 0x7f02001c;
        public static int o24_ill_amber = 0x7f02001d;
        public static int o24_ill_cloth = 0x7f02001e;
        public static int o24_ill_cloth_2 = 0x7f02001f;
        public static int o24_ill_dusk = 0x7f020020;
        public static int o24_ill_dusk_2 = 0x7f020021;
        public static int o24_ill_glow = 0x7f020022;
        public static int o24_ill_gray = 0x7f020023;
        public static int o24_ill_ink = 0x7f020024;
        public static int o24_ill_leaf = 0x7f020025;
        public static int o24_ill_leaf_2 = 0x7f020026;
        public static int o24_ill_light = 0x7f020027;
        public static int o24_ill_metal = 0x7f020028;
        public static int o24_ill_night = 0x7f020029;
        public static int o24_ill_paper = 0x7f02002a;
        public static int o24_ill_slate = 0x7f02002b;
        public static int o24_ill_star = 0x7f02002c;
        public static int o24_ill_teal = 0x7f02002d;
        public static int o24_ill_teal_soft = 0x7f02002e;
        public static int o24_ill_wall = 0x7f02002f;
        public static int o24_ill_wall_2 = 0x7f020030;
        public static int o24_ill_wood = 0x7f020031;
        public static int o24_ill_wood_2 = 0x7f020032;
        public static int o24_office_accent = 0x7f020033;
        public static int o24_office_accent_pressed = 0x7f020034;
        public static int o24_office_accent_soft = 0x7f020035;
        public static int o24_office_bg = 0x7f020036;
        public static int o24_office_ink = 0x7f020037;
        public static int o24_office_ink_2 = 0x7f020038;
        public static int o24_office_line = 0x7f020039;
        public static int o24_office_live = 0x7f02003a;
        public static int o24_office_live_soft = 0x7f02003b;
        public static int o24_office_on_accent = 0x7f02003c;
        public static int o24_office_shadow = 0x7f02003d;
        public static int o24_office_surface = 0x7f02003e;
        public static int o24_office_surface_2 = 0x7f02003f;
        public static int o24_ok = 0x7f020040;
        public static int o25_bad_soft = 0x7f020041;
        public static int o25_bar_home = 0x7f020042;
        public static int o25_bar_ink = 0x7f020043;
        public static int o25_bar_ink_2 = 0x7f020044;
        public static int o25_bar_office = 0x7f020045;
        public static int o25_bar_sky = 0x7f020046;
        public static int o25_center_fill = 0x7f020047;
        public static int o25_info_ink = 0x7f020048;
        public static int o25_info_soft = 0x7f020049;
        public static int o25_on_center = 0x7f02004a;
        public static int o25_ring_gold = 0x7f02004b;
        public static int o25_sky_ink = 0x7f02004c;
        public static int o25_sky_ink_2 = 0x7f02004d;
    }

    public static final class integer {
        private integer() {
        }

        public static int min_text_sp = 0x7f050000;
    }

    public static final class style {
        private style() {
        }

        public static int Launcher = 0x7f090001;
        public static int O24_Label = 0x7f090004;
        public static int O24_Body = 0x7f090002;
        public static int O24_BodyStrong = 0x7f090003;
        public static int O24_Title = 0x7f090005;
        public static int Panel = 0x7f090006;
        public static int Sheet = 0x7f090007;
        public static int Glass = 0x7f090000;
    }
}
