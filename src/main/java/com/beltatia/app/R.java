package com.beltatia.app;

public final class R {

    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int best = 2131230784;
        public static int count = 2131230799;
        public static int countLabel = 2131230800;
        public static int dot0 = 2131230807;
        public static int dot1 = 2131230808;
        public static int dot2 = 2131230809;
        public static int dot3 = 2131230810;
        public static int dot4 = 2131230811;
        public static int dot5 = 2131230812;
        public static int dot6 = 2131230813;
        public static int hint = 2131230826;
        public static int lbl0 = 2131230835;
        public static int lbl1 = 2131230836;
        public static int lbl2 = 2131230837;
        public static int lbl3 = 2131230838;
        public static int lbl4 = 2131230839;
        public static int lbl5 = 2131230840;
        public static int lbl6 = 2131230841;
        public static int widgetRoot = 2131230933;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int widget_streak = 2131427373;
        public static int widget_streak_compact = 2131427374;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class xml {
        private xml() {
        }

        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int streak_widget_info = 2131755010;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558438;
        public static int title_activity_main = 2131558441;
        public static int widget_description = 2131558442;
        public static int widget_label = 2131558443;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131165281;
        public static int ic_launcher_background = 2131165280;
        public static int splash = 2131165296;
        public static int widget_bg = 2131165300;
        public static int widget_dot_off = 2131165301;
        public static int widget_dot_on = 2131165302;
        public static int widget_dot_today = 2131165303;
    }

    public static final class color {
        private color() {
        }

        public static int colorPrimary = 2131034157;
        public static int colorPrimaryDark = 2131034158;
        public static int colorAccent = 2131034155;
        public static int colorChrome = 2131034156;
        public static int ic_launcher_background = 2131034169;
    }
}
