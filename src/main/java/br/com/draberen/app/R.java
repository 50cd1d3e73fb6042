package br.com.draberen.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 2131230822;
        public static int ic_launcher_foreground = 2131230823;
        public static int invest_plus_logo = 2131230824;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        private string() {}
    }

    public static final class style {
        public static int Theme_DrabeRen = 2131689742;
        private style() {}
    }
}
