package com.zz.chessauto;

/** SKELETON */
public final class MarbleFind {
    private MarbleFind() {}
    public static int ROI_PAD = 60;
    public static final class Marble {
        public final int x, y; public final float r;
        public Marble(int x, int y, float r) { this.x = x; this.y = y; this.r = r; }
    }
    public static final class Work {
        public final int w, h;
        public Work(int w, int h) { this.w = w; this.h = h; }
    }
    public static void applyScale(double s) {}
    public static Marble[] find(Img img, int left, int top, int right, int bottom, Work wk) { return new Marble[0]; }
}
