package com.gartetro.iab.sdk;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int gartetro_ic_refresh = 2131231005;
        public static final int gartetro_popup_background = 2131231006;

        private drawable() {
        }
    }

    public static final class id {
        public static final int gartetro_overlay;
        public static final int gartetro_progress;
        public static final int gartetro_reload;
        public static final int gartetro_webview;

        static {
            gartetro_overlay = 2131362083;
            gartetro_progress = 2131362084;
            gartetro_reload = 2131362085;
            gartetro_webview = 2131362086;
        }

        private id() {
        }
    }

    public static final class layout {
        public static final int gartetro_cmp_activity_consent;

        static {
            gartetro_cmp_activity_consent = 2131558496;
        }

        private layout() {
        }
    }

    public static final class raw {
        public static final int gartetro_javascript;

        static {
            gartetro_javascript = 2131755011;
        }

        private raw() {
        }
    }

    public static final class string {
        public static final int gartetro_webview_error = 2131820715;

        private string() {
        }
    }

    public static final class style {
        public static final int GartetroConsentPopupStyle = 2131886318;

        private style() {
        }
    }
}
