package net.renvezo.simejiclean;

public final class R {
    public static final class drawable {
        public static int ic_keyboard = 2131165329;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int blocked = 2131623966;
        public static int cancel = 2131623985;
        public static int config_save_failed = 2131623990;
        public static int description = 2131623991;
        public static int done = 2131623992;
        public static int enabled = 2131623993;
        public static int error = 2131623994;
        public static int failed = 2131624000;
        public static int guarded = 2131624001;
        public static int language = 2131624005;
        public static int licenses = 2131624006;
        public static int off = 2131624127;
        public static int pending = 2131624133;
        public static int pending_note = 2131624134;
        public static int privacy = 2131624135;
        public static int ready = 2131624136;
        public static int reload = 2131624137;
        public static int reload_confirm = 2131624138;
        public static int reset = 2131624139;
        public static int reset_done = 2131624140;
        public static int root_no = 2131624141;
        public static int root_ok = 2131624142;
        public static int root_request = 2131624143;
        public static int scope = 2131624144;
        public static int unsupported = 2131624152;
        private string() {}
    }

    public static final class style {
        public static int Theme_SimejiClean = 2131690320;
        private style() {}
    }

    public static final class xml {
        public static int locales_config = 2131820544;
        private xml() {}
    }

    private R() {}
}
