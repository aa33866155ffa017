package net.caltano.ads;

public final class R {
    public static final class mipmap {
        public static final int ic_launcher = 2130903076;
        public static final int dialog_btn_left = 2130903049;
        public static final int dialog_btn_rigth = 2130903051;
        public static final int ic_logo_ad_def = 2130903077;
    }
}
