package com.ixlevan.wtl;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0f0108;
        public static final int ticket_text = 0x7f0f080b;
    }

    public static final class drawable {
        public static final int ic_launcher = 0x7f080273;
        public static final int ic_stat_notify_call = 0x7f080294;
    }
}
