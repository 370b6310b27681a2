/*
 * Finds round pieces ("marbles") in a window of a screenshot. Warm pixels (red minus blue above 50)
 * form the piece mask; background enclosed by it, such as dark ink strokes on a face, is filled in
 * by flooding the background from the window border, whose own pixels count as background so a
 * piece cut by the border stays small. Edt then gives each piece pixel its distance to the nearest
 * background pixel, and WinMax picks the centres as window maxima of that distance, which is also
 * the radius. All buffers live in a Work sized for the window and reused between calls.
 */
package com.zz.chessauto;

import java.util.ArrayList;

/** 木牌（圆形棋子）检测：暖色掩码 → 补洞 → 距离变换 → 窗口极大值取圆心与半径。 */
public final class MarbleFind {
    private MarbleFind() {}

    /** 棋盘网格外扩的搜索边距(px)，随分辨率缩放。 */
    public static int ROI_PAD = 60;

    public static void applyScale(double s) { ROI_PAD = Scale.px(60); }

    /** 一枚木牌：屏幕像素圆心与半径。 */
    public static final class Marble {
        public final int x, y; public final float r;
        public Marble(int x, int y, float r) { this.x = x; this.y = y; this.r = r; }
    }

    /** w×h 窗口的复用缓冲。 */
    public static final class Work {
        public final int w, h;
        final byte[] mask;
        final int[] queue, deq;
        final float[] dist, peak, tmp, col;
        final Edt edt;
        public Work(int w, int h) {
            this.w = w; this.h = h;
            int n = w * h, d = Math.max(w, h);
            mask = new byte[n]; queue = new int[n]; dist = new float[n]; peak = new float[n];
            deq = new int[d]; tmp = new float[d]; col = new float[d];
            edt = new Edt(w, h);
        }
    }

    /** 窗口 [left,right)×[top,bottom) 内的全部木牌；wk 须按该窗口尺寸建。 */
    public static Marble[] find(Img img, int left, int top, int right, int bottom, Work wk) {
        int w = wk.w, h = wk.h, qn = 0;
        byte[] m = wk.mask; int[] q = wk.queue;
        // 暖色=1，其余=0；窗口边框一律当背景(2=已连到边框的背景)并作为泛洪起点
        for (int y = 0; y < h; y++)
            for (int x = 0, i = y * w; x < w; x++, i++) {
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) { m[i] = 2; q[qn++] = i; continue; }
                int c = img.px[(top + y) * img.w + left + x];
                m[i] = (byte) (((c >>> 16) & 0xff) - (c & 0xff) > 50 ? 1 : 0);
            }
        for (int k = 0; k < qn; k++) {
            int i = q[k], x = i % w;
            if (x > 0 && m[i - 1] == 0) { m[i - 1] = 2; q[qn++] = i - 1; }
            if (x < w - 1 && m[i + 1] == 0) { m[i + 1] = 2; q[qn++] = i + 1; }
            if (i >= w && m[i - w] == 0) { m[i - w] = 2; q[qn++] = i - w; }
            if (i + w < w * h && m[i + w] == 0) { m[i + w] = 2; q[qn++] = i + w; }
        }
        // 连不到边框的背景是牌面上的洞(墨迹笔画)，并入木牌
        for (int i = 0, n = w * h; i < n; i++) m[i] = (byte) (m[i] == 2 ? 0 : 1);
        float[] d = wk.edt.distToBack(m, wk.dist), pk = wk.peak;
        WinMax.max2d(d, w, h, Math.max(1, (int) (Templates.R_STD * 0.5f)), pk, wk.deq, wk.tmp, wk.col);
        float rmin = Templates.R_STD * 0.6f, rmax = Templates.RMAXFIT;
        ArrayList<Marble> out = new ArrayList<>();
        for (int y = 0; y < h; y++)
            for (int x = 0, i = y * w; x < w; x++, i++) {
                float v = d[i];
                if (v < rmin || v > rmax || v < pk[i]) continue;
                int sx = left + x, sy = top + y;
                boolean dup = false;   // 平顶极大值只留第一个
                for (Marble o : out)
                    if ((o.x - sx) * (o.x - sx) + (o.y - sy) * (o.y - sy) < rmin * rmin) { dup = true; break; }
                if (!dup) out.add(new Marble(sx, sy, v));
            }
        return out.toArray(new Marble[0]);
    }
}
