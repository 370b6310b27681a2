package com.zz.chessauto;

/** SKELETON */
public final class BoardDetect {
    private BoardDetect() {}
    public static volatile StringBuilder TRACE;
    public static volatile String lastFail;
    public static void applyScale(double s) {}
    public static double rnd(double v) { return Math.floor(v + 0.5); }
    public static Geo detect(Img img) { lastFail = "skeleton"; return null; }
}
