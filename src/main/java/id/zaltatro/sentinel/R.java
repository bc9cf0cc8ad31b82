package id.zaltatro.sentinel;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int cameraPreview = 2131230835;
        public static int cameraPausedOverlay = 2131230834;
        public static int waitingPanel = 2131231258;
        public static int idleOverlay = 2131230959;
        public static int imgOwnerPhoto = 2131230964;

        public static int statusDot = 2131231175;
        public static int inputUsername = 2131230970;
        public static int inputPassword = 2131230969;
        public static int btnLogin = 2131230823;
        public static int btnLogout = 2131230824;
        public static int txtDevices = 2131231232;
        public static int txtDirection = 2131231233;
        public static int txtInstruction = 2131231235;
        public static int txtUser = 2131231242;
        public static int btnSwitchCamera = 2131230829;
        public static int btnOrientation = 2131230825;
        public static int btnResumeIdle = 2131230828;
        public static int resultCard = 2131231111;
        public static int notFoundCard = 2131231064;
        public static int txtOwnerName = 2131231238;
        public static int txtOwnerUnit = 2131231239;
        public static int txtStatus = 2131231241;
        public static int txtScanTime = 2131231240;
        public static int txtOwnerCode = 2131231237;
        public static int txtNotFoundCode = 2131231236;
        public static int txtError = 2131231234;
        public static int txtCountdownBig = 2131231230;
        public static int txtCountdownLabel = 2131231231;
        public static int progress = 2131231104;
        public static int loginContent = 2131230988;
        public static int btnRescanFound = 2131230826;
        public static int btnRescanNotFound = 2131230827;
        public static int cameraFrame = 2131230833;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_card = 2131165311;
        public static int bg_input = 2131165315;
        public static int bg_topbar_gradient = 2131165319;
        public static int bg_bottombar_gradient = 2131165306;
        public static int bg_button_primary = 2131165309;
        public static int bg_button_outline = 2131165307;
        public static int bg_button_outline_red = 2131165308;
        public static int bg_button_success = 2131165310;
        public static int bg_direction_masuk = 2131165313;
        public static int bg_direction_keluar = 2131165312;
        public static int bg_result_card = 2131165317;
        public static int bg_result_error = 2131165318;
        public static int bg_badge_info = 2131165305;
        public static int bg_dot_green = 2131165314;
        public static int bg_instruction = 2131165316;
        public static int logo_sentinel = 2131165375;
        public static int logo_pemasyarakatan = 2131165374;
        public static int logo_kementerian = 2131165373;
    }

    public static final class layout {
        private layout() {}

        public static int activity_login = 2131427356;
        public static int activity_scanner = 2131427357;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class style {
        private style() {}

        public static int Tema = 2131755411;
    }

    public static final class dimen {
        private dimen() {}

        public static int icon_not_found = 2131099808;
        public static int photo_size = 2131100451;
        public static int login_max_width = 2131099812;

        public static int direction_pad_v = 2131099795;
        public static int result_pad = 2131100452;
        public static int status_dot = 2131100453;
        public static int bar_pad_v = 2131099733;
        public static int bar_pad_h = 2131099732;
        public static int bar_btn_height = 2131099730;
        public static int bar_btn_pad_h = 2131099731;
        public static int btn_height = 2131099734;

        public static int txt_app_title = 2131100462;
        public static int txt_devices = 2131100467;
        public static int txt_bar_small = 2131100464;
        public static int txt_instruction = 2131100471;
        public static int txt_direction = 2131100468;
        public static int txt_bar_btn = 2131100463;
        public static int txt_idle_title = 2131100470;
        public static int txt_idle_sub = 2131100469;
        public static int txt_owner_name = 2131100476;
        public static int txt_owner_unit = 2131100477;
        public static int txt_label = 2131100472;
        public static int txt_owner_code = 2131100475;
        public static int txt_scan_time = 2131100478;
        public static int txt_btn = 2131100465;
        public static int txt_not_found = 2131100473;
        public static int txt_not_found_code = 2131100474;
        public static int txt_countdown_big = 2131100466;
    }
}
