package com.zennerel.firestick;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f12001d;
        public static int error_invalid = 0x7f120032;
        public static int error_network = 0x7f120033;
        public static int hint_backend = 0x7f12006c;
        public static int hint_password = 0x7f12006d;
        public static int hint_username = 0x7f12006e;
        public static int loading = 0x7f120097;
        public static int no_playlist = 0x7f1200fc;
        public static int signin_subtitle = 0x7f120109;
        public static int action_signin = 0x7f12001b;
    }
    public static final class color {
        private color() {}
        public static int bg_grey = 0x7f060022;
        public static int card_white = 0x7f06002d;
        public static int ink_900 = 0x7f06006a;
        public static int ink_500 = 0x7f060069;
        public static int accent_blue = 0x7f060019;
        public static int player_black = 0x7f060331;
    }
    public static final class drawable {
        private drawable() {}
        public static int btn_primary = 0x7f08007d;
        public static int edittext_bg = 0x7f080087;
        public static int tv_banner = 0x7f08016a;
        public static int ic_launcher_foreground = 0x7f0800e3;
    }
    public static final class id {
        private id() {}
        public static int progress = 0x7f0b0243;
        public static int btnLinkDevice = 0x7f0b0080;
        public static int txtStatus = 0x7f0b02d4;
        public static int inputAccountCode = 0x7f0b017f;
        public static int txtTitle = 0x7f0b02d6;
        public static int txtDeviceName = 0x7f0b02d3;
        public static int backdropB = 0x7f0b0063;
        public static int backdropA = 0x7f0b0062;
        public static int btnWifi = 0x7f0b0081;
        public static int imgLogo = 0x7f0b0175;
        public static int imageB = 0x7f0b0174;
        public static int btnWifiPlayer = 0x7f0b0082;
        public static int txtSubtitle = 0x7f0b02d5;
        public static int layoutOffline = 0x7f0b018a;
        public static int txtDeviceId = 0x7f0b02d2;
        public static int videoA = 0x7f0b02dd;
        public static int videoB = 0x7f0b02de;
        public static int cardLogin = 0x7f0b008a;
        public static int imageA = 0x7f0b0173;
    }
    public static final class layout {
        private layout() {}
        public static int activity_login = 0x7f0e001c;
        public static int activity_player = 0x7f0e001d;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f160000;
    }
    public static final class style {
        private style() {}
        public static int Theme_ZenneRel = 0x7f13025e;
        public static int Theme_ZenneRel_Fullscreen = 0x7f13025f;
    }
}
