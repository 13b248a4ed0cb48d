package com.lanlenix.optihuella;

/**
 * Resource ID constants.
 */
public final class R {
    private R() {
    }

    /**
     * Color resources.
     */
    public static final class color {
        public static int accent = 2131099673;
        public static int accent_dark = 2131099674;
        public static int bg = 2131099683;
        public static int danger = 2131099699;
        public static int paper = 2131100404;
        public static int surface = 2131100419;
        public static int surface2 = 2131100420;
        public static int text = 2131100427;
        public static int text_dim = 2131100428;

        private color() {
        }
    }

    /**
     * Drawable resources.
     */
    public static final class drawable {
        public static int card_bg = 2131230849;
        public static int ic_launcher_foreground = 2131230867;
        public static int ic_more = 2131230871;
        public static int lanlenix_logo = 2131230950;
        public static int paper_bg = 2131230951;

        private drawable() {
        }
    }

    /**
     * View and resource ID constants.
     */
    public static final class id {
        public static int auto = 2131296339;
        public static int brand = 2131296354;
        public static int busy = 2131296355;
        public static int center = 2131296361;
        public static int colorBlack = 2131296379;
        public static int colorBlue = 2131296380;
        public static int colorGroup = 2131296381;
        public static int contrast = 2131296391;
        public static int contrastLabel = 2131296392;
        public static int empty = 2131296439;
        public static int enhance = 2131296442;
        public static int finger = 2131296457;
        public static int guide = 2131296482;
        public static int hires = 2131296486;
        public static int importPhoto = 2131296498;
        public static int invert = 2131296502;
        public static int issues = 2131296506;
        public static int list = 2131296519;
        public static int menu = 2131296548;
        public static int name = 2131296583;
        public static int pattern = 2131296631;
        public static int preview = 2131296640;
        public static int quality = 2131296643;
        public static int result = 2131296648;
        public static int retry = 2131296649;
        public static int save = 2131296657;
        public static int scan = 2131296662;
        public static int showOriginal = 2131296687;
        public static int shutter = 2131296689;
        public static int sign = 2131296690;
        public static int stampPdf = 2131296711;
        public static int status = 2131296719;
        public static int sub = 2131296722;
        public static int threshold = 2131296756;
        public static int thumb = 2131296757;
        public static int tips = 2131296759;
        public static int title = 2131296760;
        public static int torch = 2131296766;
        public static int zoom = 2131296802;
        public static int zoomText = 2131296803;

        private id() {
        }
    }

    /**
     * Layout resources.
     */
    public static final class layout {
        public static int activity_capture = 2131492892;
        public static int activity_main = 2131492893;
        public static int activity_process = 2131492894;
        public static int item_saved = 2131492914;

        private layout() {
        }
    }

    /**
     * Mipmap resources.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    /**
     * String resources.
     */
    public static final class string {
        public static int app_name = 2131755036;
        public static int sc_draw = 2131755180;
        public static int sc_scan = 2131755181;
        public static int sc_scan_doc = 2131755182;
        public static int sc_sign_doc = 2131755183;

        private string() {
        }
    }

    /**
     * Style resources.
     */
    public static final class style {
        public static int Theme_OptiHuella = 2131821172;

        private style() {
        }
    }

    /**
     * XML resources.
     */
    public static final class xml {
        public static int data_extraction_rules = 2131951616;
        public static int file_paths = 2131951617;
        public static int shortcuts = 2131951618;

        private xml() {
        }
    }
}
