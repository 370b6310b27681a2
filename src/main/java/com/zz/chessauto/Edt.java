/*
 * Computes, for every pixel of a w×h byte mask, the Euclidean distance to the nearest marked
 * pixel, or through the inverse entry point the nearest unmarked one. Each entry point seeds grid
 * with 0 or INF. run then makes a squared-distance pass along every row into rowDist, a second
 * pass down every column into dv, and finally takes square roots. All buffers are instance fields
 * sized once in the constructor, so calls on one instance must not overlap and the mask must hold
 * at least w*h entries.
 */
package com.zz.chessauto;

/**
 * 二维欧氏距离变换（Felzenszwalb–Huttenlocher，先按行、再按列做一维平方距离下包络）。
 *
 * <p>实例持有按尺寸复用的工作缓冲；传入足够大的 {@code out} 时结果直接写进它，否则新建一个数组返回。
 */
public final class Edt {

    /**
     * With INF at 2^28, a width and height below about 30000 px keep INF plus one squared row
     * offset and one squared column offset inside int.
     */
    private static final int INF = 1 << 28;          // “无穷”远（不用 MAX_VALUE 防加减溢出）
    private static final float FAR = 1e9f;            // 没有任何“另一侧”像素时的哨兵（远大于一切实际距离）

    private final int w, h;                           // 维度（构造时固定）
    private final int[] grid, rowDist, dv;            // 输入 / 行内结果 / 总结果
    private final int[] fScratch, dScratch, vBuf;     // 一维工作缓冲
    private final double[] zBuf;                      // 抛物线交点边界

    public Edt(int w, int h) {
        this.w = w; this.h = h;
        // The scratch buffers serve both the row pass and the column pass, so they take the longer
        // of the two sides.
        int n = w * h, dim = Math.max(w, h);
        this.grid = new int[n]; this.rowDist = new int[n]; this.dv = new int[n];
        this.fScratch = new int[dim]; this.dScratch = new int[dim];
        // zBuf needs one slot more than the longest line because dt1d writes z[k+1] with k up to
        // n-1.
        this.vBuf = new int[dim]; this.zBuf = new double[dim + 1];
    }

    public int width() { return w; }

    public int height() { return h; }

    /** 每个像素到最近前景像素（mask 非 0）的欧氏距离（px）；没有前景时为 FAR。 */
    public float[] distToFore(byte[] mask, float[] out) {
        for (int i = 0, n = w * h; i < n; i++) grid[i] = mask[i] != 0 ? 0 : INF;
        return run(out);
    }

    /** 反向：每个像素到最近背景像素（mask 为 0）的欧氏距离（px）；没有背景时为 FAR。 */
    public float[] distToBack(byte[] valid, float[] out) {
        for (int i = 0, n = w * h; i < n; i++) grid[i] = valid[i] != 0 ? INF : 0;
        return run(out);
    }

    private float[] run(float[] out) {
        int w = this.w, h = this.h, n = w * h;
        for (int y = 0; y < h; y++) {                 // 横扫
            System.arraycopy(grid, y * w, fScratch, 0, w);
            dt1d(fScratch, dScratch, w);
            System.arraycopy(dScratch, 0, rowDist, y * w, w);
        }
        for (int x = 0; x < w; x++) {                 // 纵扫
            for (int y = 0; y < h; y++) fScratch[y] = rowDist[y * w + x];
            dt1d(fScratch, dScratch, h);
            for (int y = 0; y < h; y++) dv[y * w + x] = dScratch[y];
        }
        // A null or too-short out array is replaced, so callers must use the returned array.
        if (out == null || out.length < n) out = new float[n];
        for (int i = 0; i < n; i++) {
            int d = dv[i];
            // A sum that reaches INF means no seed pixel exists anywhere, so it is reported as FAR
            // rather than the root of a meaningless number.
            out[i] = d >= INF ? FAR : (float) Math.sqrt(d);
        }
        return out;
    }

    /**
     * Example: for f = {0, INF, INF}, q=1 meets parabola 0 at a huge s, so v becomes {0,1}. q=2
     * meets parabola 1 at 1.5, which pops it and leaves v={0,2}. The second loop then keeps k=0
     * and gives d = {0,1,4}.
     */
    private void dt1d(int[] f, int[] d, int n) {       // 一维下包络
        int[] v = vBuf;
        double[] z = zBuf;
        int k = 0;
        v[0] = 0; z[0] = Double.NEGATIVE_INFINITY; z[1] = Double.POSITIVE_INFINITY;
        for (int q = 1; q < n; q++) {
            double s = sOf(f, v[k], q);
            // z[0] is negative infinity, so popping always stops at k=0.
            while (s <= z[k]) { k--; s = sOf(f, v[k], q); }
            k++;
            v[k] = q; z[k] = s; z[k + 1] = Double.POSITIVE_INFINITY;
        }
        k = 0;
        for (int q = 0; q < n; q++) {
            while (z[k + 1] < q) k++;
            int dq = q - v[k];
            d[q] = dq * dq + f[v[k]];
        }
    }

    /**
     * p is always an earlier index than q, so the denominator is positive; double arithmetic keeps
     * q*q and large f values from overflowing.
     */
    private static double sOf(int[] f, int p, int q) {   // 抛物线交点 s(q,p)
        return (f[q] + (double) q * q - (f[p] + (double) p * p)) / (2.0 * q - 2.0 * p);
    }
}
