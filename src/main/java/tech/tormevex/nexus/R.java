package tech.tormevex.nexus;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}

        public static int ic_brand = 2130968597;
        public static int ic_brand_inset = 2130968598;
        public static int ic_call = 2130968599;
    }
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }
    public static final class raw {
        private raw() {}

        public static int nexus_ring = 2131296257;
    }
    public static final class string {
        private string() {}

        public static int answer_voice = 2131361792;
        public static int app_name = 2131361793;
        public static int decline_call = 2131361812;
        public static int gcm_defaultSenderId = 2131361814;
        public static int google_api_key = 2131361815;
        public static int google_app_id = 2131361816;
        public static int incoming_call = 2131361817;
        public static int project_id = 2131361818;
    }
    public static final class style {
        private style() {}

        public static int AppTheme = 2131427328;
    }
    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131558400;
    }
}
