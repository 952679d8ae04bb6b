package net.obvarex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int dfx_bg = 0x7f02000f;
        public static int dfx_panel = 0x7f020010;
        public static int dfx_red = 0x7f020011;
        public static int dfx_red_dark = 0x7f020012;
        public static int dfx_stroke = 0x7f020013;
        public static int dfx_text = 0x7f020014;
        public static int dfx_text_dim = 0x7f020015;
        public static int ic_launcher_background = 0x7f020016;
        private color() {}
    }

    public static final class drawable {
        public static int splash = 0x7f04002e;
        public static int tv_banner = 0x7f04002f;
        public static int d_logo = 0x7f040015;
        public static int btn_tv = 0x7f040000;
        public static int qr_card = 0x7f04002d;
        public static int edit_tv = 0x7f040016;
        public static int code_chip = 0x7f040001;
        public static int ic_notif = 0x7f04001f;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_tv_login = 0x7f070000;
        private layout() {}
    }

    public static final class raw {
        public static int cash_register = 0x7f090000;
        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int offline_retry = 0x7f0a0021;
        public static int gcm_defaultSenderId = 0x7f0a001c;
        public static int google_api_key = 0x7f0a001d;
        public static int google_app_id = 0x7f0a001e;
        public static int google_crash_reporting_api_key = 0x7f0a001f;
        public static int google_storage_bucket = 0x7f0a0020;
        public static int project_id = 0x7f0a0022;
        // TV login screen copy
        public static int tv_welcome_title = 0x7f0a003b;
        public static int tv_welcome_sub = 0x7f0a003a;
        public static int tv_btn_email = 0x7f0a0024;
        public static int tv_btn_skip = 0x7f0a0027;
        public static int tv_working = 0x7f0a003c;
        public static int tv_qr_title = 0x7f0a0036;
        public static int tv_qr_step1 = 0x7f0a0034;
        public static int tv_qr_step2 = 0x7f0a0035;
        public static int tv_qr_url = 0x7f0a0037;
        public static int tv_qr_or = 0x7f0a0033;
        public static int tv_qr_code_label = 0x7f0a0031;
        public static int tv_qr_waiting = 0x7f0a0038;
        public static int tv_btn_refresh = 0x7f0a0026;
        public static int tv_email_title = 0x7f0a002e;
        public static int tv_email_hint = 0x7f0a002b;
        public static int tv_btn_qr = 0x7f0a0025;
        public static int tv_email_send = 0x7f0a002c;
        public static int tv_code_verify = 0x7f0a0029;
        public static int tv_email_back = 0x7f0a002a;
        public static int tv_email_sent = 0x7f0a002d;
        public static int tv_code_hint = 0x7f0a0028;
        public static int tv_success = 0x7f0a0039;
        public static int tv_err_generic = 0x7f0a002f;
        public static int tv_err_network = 0x7f0a0030;
        public static int tv_qr_expired = 0x7f0a0032;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080002;
        public static int ic_launcher_foreground = 0x7f080001;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Obvarex = 0x7f0b0005;
        public static int TvButton = 0x7f0b0006;
        public static int TvButtonSmall = 0x7f0b0007;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        private xml() {}
    }

    public static final class id {
        public static int statusText = 0x7f050053;
        public static int btnSkip = 0x7f050032;
        public static int menuPanel = 0x7f050046;
        public static int qrPanel = 0x7f05004e;
        public static int qrImage = 0x7f05004d;
        public static int qrStatus = 0x7f05004f;
        public static int qrCodeText = 0x7f05004c;
        public static int btnEmail = 0x7f05002b;
        public static int btnQr = 0x7f05002f;
        public static int btnQrRefresh = 0x7f050031;
        public static int btnQrBack = 0x7f050030;
        public static int emailPanel = 0x7f05003a;
        public static int emailInput = 0x7f050039;
        public static int emailStatus = 0x7f05003b;
        public static int btnEmailSend = 0x7f05002d;
        public static int btnEmailVerify = 0x7f05002e;
        public static int btnEmailBack = 0x7f05002c;
        public static int codeRow = 0x7f050035;
        public static int codeInput = 0x7f050034;

        private id() {}
    }
}
