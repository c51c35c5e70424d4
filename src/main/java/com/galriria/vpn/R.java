package com.galriria.vpn;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070090;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class raw {
        public static int bundled_servers = 0x7f0f0000;

        private raw() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f05005f;
        public static int galriria_accent         = 0x7f0502fe;

        private color() {}
    }

    public static final class style {
        public static int Theme_GalririaVPN = 0x7f110279;

        private style() {}
    }

    public static final class string {
        public static int app_name             = 0x7f10001c;
        public static int tap_to_connect       = 0x7f1000f5;
        public static int tap_to_disconnect    = 0x7f1000f6;
        public static int status_connecting    = 0x7f1000f1;
        public static int status_connected     = 0x7f1000f0;
        public static int status_disconnected  = 0x7f1000f2;
        public static int notification_channel = 0x7f1000dd;

        private string() {}
    }
}
