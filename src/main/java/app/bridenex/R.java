package app.bridenex;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_harbor = 0x7f040015;
        public static int nav_blocklists = 0x7f040016;
        public static int nav_insights = 0x7f040017;
        public static int nav_overview = 0x7f040018;
        public static int nav_schedules = 0x7f040019;
        public static int nav_settings = 0x7f04001a;
    }
    public static final class string {
        private string() {}
        public static int blocking_description = 0x7f080000;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f090000;
    }
    public static final class xml {
        private xml() {}
        public static int blocking_service = 0x7f0b0000;
        public static int data_extraction_rules = 0x7f0b0001;
        public static int network_security_config = 0x7f0b0002;
    }
}
