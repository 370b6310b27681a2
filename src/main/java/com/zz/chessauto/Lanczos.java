package com.zz.chessauto;

/** SKELETON */
public final class Lanczos {
    private Lanczos() {}
    public static void resizeRgb(float[] in, int size, float[] out, int outSize, float[] tmp) {}
}
