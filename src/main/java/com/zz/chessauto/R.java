package com.zz.chessauto;

public final class R {
    public static final class string { public static final int app_name = 0x7f010000; }
    public static final class xml    { public static final int tap_service = 0x7f020000; }
}
