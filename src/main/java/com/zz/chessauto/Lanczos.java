/*
 * Resizes a square, interleaved RGB float patch with a separable Lanczos-3 filter: one pass along
 * the rows into the caller's tmp (size rows × outSize columns × 3), then one down the columns
 * into out. When shrinking, the kernel is widened by the size ratio so it also smooths. Source
 * indices past the edge are clamped to the border pixel.
 */
package com.zz.chessauto;

/** Lanczos 缩放：方形 RGB 浮点 patch，先横后纵两遍。 */
public final class Lanczos {
    private Lanczos() {}

    private static final int A = 3;   // 核半宽（瓣数）

    /** in: size×size×3 → out: outSize×outSize×3；tmp 至少 size×outSize×3。 */
    public static void resizeRgb(float[] in, int size, float[] out, int outSize, float[] tmp) {
        double scale = (double) size / outSize, fs = Math.max(1.0, scale), sup = A * fs;
        int taps = 2 * (int) Math.ceil(sup) + 1;
        // 两遍共用的权重：输出第 o 个像素取源 first[o] 起 taps 个像素
        int[] first = new int[outSize];
        float[] wt = new float[outSize * taps];
        for (int o = 0; o < outSize; o++) {
            double c = (o + 0.5) * scale - 0.5, sum = 0;
            int f = (int) Math.floor(c - sup) + 1;
            first[o] = f;
            for (int t = 0; t < taps; t++) sum += wt[o * taps + t] = (float) kernel((f + t - c) / fs);
            for (int t = 0; t < taps; t++) wt[o * taps + t] /= sum;
        }
        for (int y = 0; y < size; y++)                       // 横向
            for (int o = 0; o < outSize; o++) {
                float r = 0, g = 0, b = 0;
                for (int t = 0; t < taps; t++) {
                    int p = (y * size + clamp(first[o] + t, size)) * 3;
                    float v = wt[o * taps + t];
                    r += v * in[p]; g += v * in[p + 1]; b += v * in[p + 2];
                }
                int q = (y * outSize + o) * 3;
                tmp[q] = r; tmp[q + 1] = g; tmp[q + 2] = b;
            }
        for (int o = 0; o < outSize; o++)                    // 纵向
            for (int x = 0; x < outSize; x++) {
                float r = 0, g = 0, b = 0;
                for (int t = 0; t < taps; t++) {
                    int p = (clamp(first[o] + t, size) * outSize + x) * 3;
                    float v = wt[o * taps + t];
                    r += v * tmp[p]; g += v * tmp[p + 1]; b += v * tmp[p + 2];
                }
                int q = (o * outSize + x) * 3;
                out[q] = r; out[q + 1] = g; out[q + 2] = b;
            }
    }

    private static int clamp(int i, int n) { return i < 0 ? 0 : i >= n ? n - 1 : i; }

    private static double kernel(double x) {
        if (x == 0) return 1;
        if (Math.abs(x) >= A) return 0;
        double p = Math.PI * x;
        return A * Math.sin(p) * Math.sin(p / A) / (p * p);
    }
}
