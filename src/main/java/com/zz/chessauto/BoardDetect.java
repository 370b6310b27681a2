/*
 * Locates the grid of a Chinese chess board in a screenshot from the image alone. The most common
 * colour that is neither dark nor warm is taken as the board's background, and the longest band of
 * rows where it spreads is the vertical range (vrange). Inside it, thin dark pixels with background
 * on both sides give a column profile and a row profile; their peaks are the line candidates. Nine
 * equally spaced columns are fitted to the column peaks within a pitch range that follows Scale,
 * then ten rows within a pitch range that follows the found column pitch. While TRACE is set the
 * intermediate values are appended to it; lastFail says why the last detect returned null.
 */
package com.zz.chessauto;

import java.util.Arrays;
import java.util.Locale;

/** 棋盘网格标定：底色 → vrange → 细暗线峰 → 等距拟合 9 列、10 行。 */
public final class BoardDetect {
    private BoardDetect() {}

    /** 非空时 detect 把中间量逐行写进来(诊断报告用)。 */
    public static volatile StringBuilder TRACE;
    /** 上次 detect 失败的原因；成功为 null。 */
    public static volatile String lastFail;

    // 随分辨率缩放：细线两侧取样距离、vrange 容许的断行数、列距搜索区间
    private static int SIDE = 6, GAP = 12;
    private static double GX_LO = 94, GX_HI = 141;

    public static void applyScale(double s) {
        SIDE = Scale.px(6); GAP = Scale.px(12);
        GX_LO = Scale.f(Scale.GX_REF * 0.8); GX_HI = Scale.f(Scale.GX_REF * 1.2);
    }

    /** 四舍五入(normPatch 的取整与此一致)。 */
    public static double rnd(double v) { return Math.floor(v + 0.5); }

    public static Geo detect(Img img) {
        int w = img.w, h = img.h; int[] px = img.px;
        // 1. 底色：非暗、非暖的像素里出现最多的 4bit 量化色，须占采样点 8% 以上
        int[] hist = new int[4096]; int n = 0, mb = 0;
        for (int y = 0; y < h; y += 4)
            for (int x = 0; x < w; x += 4, n++) {
                int c = px[y * w + x], k = bin(c);
                if (k >= 0 && ++hist[k] > hist[mb]) mb = k;
            }
        if (hist[mb] * 100 < n * 8) return fail("画面里没有成片的棋盘底色", "  vrange 无（没有成片底色）\n");
        long sr = 0, sg = 0, sb = 0;
        for (int y = 0; y < h; y += 4)
            for (int x = 0; x < w; x += 4) {
                int c = px[y * w + x];
                if (bin(c) == mb) { sr += (c >>> 16) & 0xff; sg += (c >>> 8) & 0xff; sb += c & 0xff; }
            }
        int br = (int) (sr / hist[mb]), bg = (int) (sg / hist[mb]), bb = (int) (sb / hist[mb]);
        int dark = (br + bg + bb) * 3 / 5;
        trace(String.format(Locale.US, "  底色 RGB(%d,%d,%d) 占 %d%%%n", br, bg, bb, hist[mb] * 100 / n));
        // 2. vrange：底色像素 ≥2% 的行，断开不超过 GAP 行的最长一段
        int v0 = 0, v1 = -1, run = 0, last = -GAP - 1;
        for (int y = 0; y < h; y++) {
            int k = 0;
            for (int x = 0; x < w; x += 2) if (near(px[y * w + x], br, bg, bb)) k++;
            if (k * 100 < w) continue;
            if (y - last > GAP) run = y;
            last = y;
            if (y - run > v1 - v0) { v0 = run; v1 = y; }
        }
        int hh = v1 - v0 + 1;
        if (hh < Scale.f(Scale.GY_REF * 6))
            return fail("画面里没有成片的棋盘底色", "  vrange 无（底色最长连续 " + Math.max(0, hh) + " 行）\n");
        trace("  vrange " + v0 + ".." + v1 + "\n");
        // 逐像素分类：1=底色，2=暗(线)，0=其他
        byte[] cls = new byte[w * hh];
        for (int i = 0; i < cls.length; i++) {
            int c = px[v0 * w + i];
            cls[i] = (byte) (near(c, br, bg, bb) ? 1 : ((c >>> 16) & 0xff) + ((c >>> 8) & 0xff) + (c & 0xff) < dark ? 2 : 0);
        }
        // 3. 竖线：暗像素左右 SIDE 处都是底色
        float[] pc = new float[w];
        for (int y = 0; y < hh; y++)
            for (int x = SIDE, i = y * w + SIDE; x < w - SIDE; x++, i++)
                if (cls[i] == 2 && cls[i - SIDE] == 1 && cls[i + SIDE] == 1) pc[x]++;
        double[] xs = peaks(pc, 0);
        StringBuilder sl = new StringBuilder("  lines " + xs.length + "（竖线 x=");
        for (double x : xs) sl.append((int) rnd(x)).append(' ');
        trace(sl.append("）\n").toString());
        if (xs.length < 5) return fail("竖线只有 " + xs.length + " 条", "");
        double[] fc = fit(xs, 9, GX_LO, GX_HI);
        String range = String.format(Locale.US, "  列距扫描 %.1f~%.1f ", GX_LO, GX_HI);
        if (fc == null) return fail("列距扫描无解", range + "列距扫描无解\n");
        trace(range + String.format(Locale.US, "→ 列距 %.2f 首列 %.1f 命中 %d/9%n", fc[1], fc[0], (int) fc[2]));
        // 4. 横线：首末列之间，暗像素上下 SIDE 处都是底色
        float[] pr = new float[hh];
        int xa = (int) rnd(fc[0]), xb = (int) rnd(fc[0] + 8 * fc[1]);
        for (int y = SIDE; y < hh - SIDE; y++)
            for (int x = Math.max(0, xa), i = y * w + x; x <= Math.min(w - 1, xb); x++, i++)
                if (cls[i] == 2 && cls[i - SIDE * w] == 1 && cls[i + SIDE * w] == 1) pr[y]++;
        double gy = fc[1] * Scale.GY_GX_REF;
        double[] fr = fit(peaks(pr, v0), 10, gy * 0.9, gy * 1.1);
        range = String.format(Locale.US, "  行距扫描 %.1f~%.1f ", gy * 0.9, gy * 1.1);
        if (fr == null) return fail("行距扫描无解", range + "行距扫描无解\n");
        trace(range + String.format(Locale.US, "→ 行距 %.2f 首行 %.1f 命中 %d/10%n", fr[1], fr[0], (int) fr[2]));
        Geo g = new Geo();
        for (int i = 0; i < 9; i++) g.cols[i] = fc[0] + i * fc[1];
        for (int i = 0; i < 10; i++) g.rows[i] = fr[0] + i * fr[1];
        g.gx = fc[1]; g.gy = fr[1];
        lastFail = null;
        return g;
    }

    /** 可作底色的像素(非暗、R−B ≤ 50)的量化色号，否则 −1。 */
    private static int bin(int c) {
        int r = (c >>> 16) & 0xff, g = (c >>> 8) & 0xff, b = c & 0xff;
        return r + g + b < 200 || r - b > 50 ? -1 : (r >> 4) << 8 | (g >> 4) << 4 | b >> 4;
    }

    private static boolean near(int c, int r, int g, int b) {
        return Math.abs(((c >>> 16) & 0xff) - r) + Math.abs(((c >>> 8) & 0xff) - g) + Math.abs((c & 0xff) - b) <= 60;
    }

    /** 线峰：高于(最高峰 8%、至少 20px)的连续段，取加权重心，再加 off。 */
    private static double[] peaks(float[] p, int off) {
        float max = 0;
        for (float v : p) max = Math.max(max, v);
        float th = Math.max(Scale.px(20), max * 0.08f);
        double[] out = new double[p.length]; int n = 0;
        for (int i = 0; i < p.length; i++) {
            if (p[i] < th) continue;
            double s = 0, sx = 0;
            for (; i < p.length && p[i] >= th; i++) { s += p[i]; sx += p[i] * i; }
            out[n++] = sx / s + off;
        }
        return Arrays.copyOf(out, n);
    }

    /**
     * 在线距 [lo,hi] 里找让 n 条等距线落在峰上最多(同数取偏差最小)的一组，至少 n−2 条命中；
     * 命中的线再做最小二乘。返回 {首线位置, 线距, 命中数}，无解 null。
     */
    private static double[] fit(double[] pk, int n, double lo, double hi) {
        double tol = Math.max(2, SIDE * 0.5), bx = 0, bp = 0, be = 0;
        int best = 0;
        for (double p = lo; p <= hi; p += 0.25)
            for (double a : pk)
                for (int k = 0; k < n; k++) {
                    double x0 = a - k * p, e = 0; int hit = 0;
                    for (int m = 0; m < n; m++) {
                        double d = Math.abs(nearest(pk, x0 + m * p) - x0 - m * p);
                        if (d <= tol) { hit++; e += d; }
                    }
                    if (hit > best || hit == best && e < be) { best = hit; be = e; bx = x0; bp = p; }
                }
        if (best < n - 2) return null;
        double sm = 0, sp = 0, smm = 0, smp = 0;
        for (int m = 0; m < n; m++) {
            double at = nearest(pk, bx + m * bp);
            if (Math.abs(at - bx - m * bp) > tol) continue;
            sm += m; sp += at; smm += m * m; smp += m * at;
        }
        double b = (best * smp - sm * sp) / (best * smm - sm * sm);
        return new double[]{(sp - b * sm) / best, b, best};
    }

    /** 离 x 最近的峰。 */
    private static double nearest(double[] pk, double x) {
        double at = pk[0];
        for (double v : pk) if (Math.abs(v - x) < Math.abs(at - x)) at = v;
        return at;
    }

    private static void trace(String s) { StringBuilder t = TRACE; if (t != null) t.append(s); }

    private static Geo fail(String why, String line) { trace(line); lastFail = why; return null; }
}
