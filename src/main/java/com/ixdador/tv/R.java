package com.ixdador.tv;

public final class R {
    public static final class drawable {
        public static final int banner = 0x7f010000;
        public static final int ikon = 0x7f010001;
        public static final int logo_buyuk = 0x7f010002;
    }
}
