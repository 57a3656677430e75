package net.miravia.socksproxy;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int error = 2131034201;
        public static int error_light = 2131034204;
        public static int ic_launcher_background = 2131034209;
        public static int primary = 2131035037;
        public static int primary_dark = 2131035038;
        public static int primary_light = 2131035041;
        public static int status_green = 2131035054;
        public static int status_red = 2131035055;
        public static int status_yellow = 2131035056;
        public static int surface = 2131035057;
        public static int surface_dark = 2131035058;
        public static int surface_variant = 2131035059;
        public static int text_primary = 2131035066;
        public static int text_secondary = 2131035067;
        public static int text_tertiary = 2131035068;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_status_dot_green = 2131165306;
        public static int bg_status_dot_red = 2131165307;
        public static int ic_launcher_background = 2131165333;
        public static int ic_launcher_foreground = 2131165334;
        public static int ic_play = 2131165343;
        public static int ic_socks = 2131165345;
        public static int ic_stop = 2131165346;
        public static int icon = 2131165347;
    }

    public static final class id {
        private id() {}
        public static int controlButton = 2131230859;
        public static int infoClients = 2131230961;
        public static int infoPort = 2131230962;
        public static int infoUptime = 2131230963;
        public static int linkMiraVia = 2131230980;
        public static int portInput = 2131231099;
        public static int statusDot = 2131231174;
        public static int statusText = 2131231175;
        public static int toolbar = 2131231218;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}
        public static int Theme_SocksProxy = 2131755708;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
