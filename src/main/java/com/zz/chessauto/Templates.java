/*
 * Holds the piece templates used for matching, split by colour, together with the scale-dependent
 * radii and a circular pixel mask on a 119-pixel square canvas. Each template precomputes the sum
 * and sum of squares of its values. The radii start at reference values and are rewritten whenever
 * Scale changes.
 */
package com.zz.chessauto;

import java.util.Arrays;

/**
 * 子力模板集合：NCC 判子用的模板，按红黑分组，并提供与尺度相关的半径参数。
 */
public final class Templates {

    public static final class T {
        public final char fen;
        public final boolean red;
        public final int col, row;
        public final float r;
        public final float[] mv;
        public final double sum, sum2; // 预先算好的 Σx、Σx²

        T(char fen, boolean red, int col, int row, float r, float[] mv) {
            this.fen = fen; this.red = red; this.col = col; this.row = row;
            this.r = r; this.mv = mv;
            double s = 0, s2 = 0;
            // The sums use double precision so squaring float samples does not lose accuracy, and
            // they are computed once at construction for repeated matching.
            for (float v : mv) { s += v; s2 += (double) v * v; }
            this.sum = s; this.sum2 = s2;
        }
    }

    /** 归一画布边长。 */
    public static final int CANON = 119;
    public static final float K = 1.12f;
    // 依赖尺度的半径，默认按参考机尺度，随 applyScale 重算。
    public static float R_STD = 53.0f;
    public static float R_BIG = 57.0f;
    public static float RMAXFIT = 72.0f;
    /**
     * The radii are recomputed from the constants, not from their current values, so repeated
     * calls do not compound; at s = 1.5, R_STD becomes 79.5.
     */
    public static void applyScale(double s) {
        R_STD = (float) (R_STD_REF * s); R_BIG = (float) (57.0 * s); RMAXFIT = (float) (72.0 * s);
    }
    /** R_STD 在参考机（1080 宽）上的值。 */
    public static final float R_STD_REF = 53.0f;

    /** CANON×CANON 画布中圆内像素的下标。 */
    public static final int[] CIRC;
    static {
        // The radii start at the reference scale before Scale has ever been set.
        applyScale(1.0);
        int[] tmp = new int[CANON * CANON]; int n = 0;
        for (int y = 0; y < CANON; y++)
            for (int x = 0; x < CANON; x++) {
                double dx = x - CANON * 0.5, dy = y - CANON * 0.5;
                // Keeps pixels within 0.45·CANON (53.55) of the canvas centre (59.5, 59.5), stored
                // as row-major indices y·CANON + x.
                if (dx * dx + dy * dy <= (CANON * 0.45) * (CANON * 0.45)) tmp[n++] = y * CANON + x;
            }
        // The buffer is trimmed to the number of pixels actually inside the circle.
        CIRC = Arrays.copyOf(tmp, n);
    }

    public final T[] all;
    /** 按红黑分开的模板。 */
    public final T[] reds, blacks;

    /**
     * The array is kept as passed, and reds and blacks keep the same relative order as in it.
     */
    public Templates(T[] all) {
        this.all = all;
        int nr = 0;
        for (T t : all) if (t.red) nr++;
        reds = new T[nr];
        blacks = new T[all.length - nr];
        int bi = 0, ri = 0;
        for (T t : all) {
            if (t.red) reds[ri++] = t; else blacks[bi++] = t;
        }
    }

    public int size() { return all.length; }

    /** 所有模板的 FEN 字符依次拼接。 */
    public String fenList() {
        StringBuilder sb = new StringBuilder();
        for (T t : all) sb.append(t.fen);
        return sb.toString();
    }
}
