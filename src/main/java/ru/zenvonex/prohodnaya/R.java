package ru.zenvonex.prohodnaya;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_icon = 2131165303;
        public static int face_guide = 2131165338;
        public static int gear = 2131165339;
    }

    public static final class id {
        private id() {}

        public static int choose_btn = 2131230835;
        public static int chosen = 2131230836;
        public static int exit_btn = 2131230907;
        public static int face_guide = 2131230910;
        public static int hint = 2131230942;
        public static int login = 2131230975;
        public static int login_box = 2131230976;
        public static int login_btn = 2131230977;
        public static int nfc_on = 2131231048;
        public static int password = 2131231083;
        public static int settings_btn = 2131231130;
        public static int viewfinder = 2131231230;
        public static int viewfinder_box = 2131231231;
        public static int web = 2131231234;
        public static int write_box = 2131231243;
        public static int write_btn = 2131231244;
    }

    public static final class layout {
        private layout() {}

        public static int screen = 2131427431;
        public static int settings = 2131427435;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
        public static int back = 2131689502;
        public static int cancel = 2131689516;
        public static int card_write = 2131689517;
        public static int card_written = 2131689518;
        public static int choose_employee = 2131689522;
        public static int exit = 2131689544;
        public static int login_about = 2131689552;
        public static int login_do = 2131689553;
        public static int login_hint = 2131689554;
        public static int nfc_about = 2131689655;
        public static int nfc_enable = 2131689656;
        public static int no_nfc = 2131689657;
        public static int nobody_chosen = 2131689658;
        public static int password_hint = 2131689659;
        public static int settings = 2131689669;
        public static int tap_card = 2131689673;
        public static int tap_card_for = 2131689674;
        public static int who_gets_tag = 2131689675;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755019;
    }

    public static final class xml {
        private xml() {}

        public static int usb_device_filter = 2131886080;
    }
}
