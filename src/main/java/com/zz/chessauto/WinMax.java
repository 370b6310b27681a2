/*
 * Computes sliding-window maxima with a clipped one-dimensional pass that uses a monotonic index
 * queue. A square-window 2D maximum comes from running that pass over every row, then every
 * column, of a row-major w×h float grid. All scratch arrays come from the caller.
 */
package com.zz.chessauto;

/**
 * 「窗口最大值」的可分离实现：一维单调队列 + 可分离二维 → 均摊成本 O(1) / 像素，
 * 不随窗口半径 r 增长。仅依赖标准 Java、无 Android 引用。
 */
public final class WinMax {

    private WinMax() {}

    /** 一维滑窗最大值（两端裁剪，单调队列 O(n)）。{@code deq} 为调用方提供的复用索引队列，容量须 ≥ {@code n}。 */
    public static void max1d(float[] in, int n, int r, float[] out, int[] deq) {
        // right is the next index not yet queued. The values at deq[head..tail) strictly decrease,
        // so deq[head] is always the maximum of the current window.
        int head = 0, tail = 0, right = 0;
        for (int i = 0; i < n; i++) {
            int hi = i + r; if (hi > n - 1) hi = n - 1;
            while (right <= hi) {
                while (tail > head && in[deq[tail - 1]] <= in[right]) tail--;
                deq[tail++] = right; right++;
            }
            int lo = i - r; if (lo < 0) lo = 0;
            while (deq[head] < lo) head++;
            // For in = {1,3,2,0} and r = 1, the windows [0,1], [0,2], [1,3] and [2,3] give out =
            // {3,3,3,2}.
            out[i] = in[deq[head]];
        }
    }

    /**
     * 可分离二维最大：先逐行、再逐列做窗口最大，等价于 (2r+1)×(2r+1) 方形窗口的二维最大。
     * tmp / col 长度须 ≥ max(w,h)，deq 容量须 ≥ max(w,h)，由调用方传入复用。
     * @param src 原 w*h；@param dst 输出 w*h（可与 src 为同一数组）。
     */
    public static void max2d(float[] src, int w, int h, int r, float[] dst,
                             int[] deq, float[] tmp, float[] col) {
        for (int y = 0; y < h; y++) {
            // Each row is copied into tmp before it is written, so dst may be the same array as
            // src.
            System.arraycopy(src, y * w, tmp, 0, w);
            max1d(tmp, w, r, col, deq);
            System.arraycopy(col, 0, dst, y * w, w);
        }
        for (int x = 0; x < w; x++) {
            // The column pass reads the row maxima already in dst, and taking the column maximum
            // of those equals the maximum over the square window.
            for (int y = 0; y < h; y++) tmp[y] = dst[y * w + x];
            max1d(tmp, h, r, col, deq);
            for (int y = 0; y < h; y++) dst[y * w + x] = col[y];
        }
    }
}
