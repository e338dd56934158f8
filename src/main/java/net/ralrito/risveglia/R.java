package net.ralrito.risveglia;

public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_launcher_bg = 2131034120;
        public static int ic_launcher_fg = 2131034121;
        public static int ic_stat_run = 2131034122;

    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 2131296256;
        public static int ic_launcher_round = 2131296257;

    }

    public static final class string {

        private string() {
        }

        public static int app_name = 2131361793;

    }

    public static final class style {

        private style() {
        }

        public static int Theme_RisvegliaApp = 2131427345;
        public static int Theme_RisvegliaApp_Splash = 2131427346;

    }

}
