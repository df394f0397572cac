package com.jalveno.pasazbaran.resources;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int image_paths = 2131558400;

        private xml() {
        }
    }

    public static final class string {
        public static final int default_web_client_id = 2131361812;
        public static final int firebase_database_url = 2131361814;
        public static final int gcm_defaultSenderId = 2131361816;
        public static final int google_api_key = 2131361817;
        public static final int google_app_id = 2131361818;
        public static final int google_crash_reporting_api_key = 2131361819;
        public static final int google_storage_bucket = 2131361820;
        public static final int project_id = 2131361828;

        private string() {
        }
    }
}
