/*
 * Holds the calibrated screen coordinates of a board's 9 file lines and 10 rank lines, and turns a
 * file letter or rank digit from a move string into a pixel position by indexing those arrays. The
 * static Recognizer.flipRank flag picks which end of rows rank 0 maps to.
 */
package com.zz.chessauto;

/**
 * 校准得到的棋盘网格：9 列、10 行各自的屏幕像素坐标，外加 gx / gy 两个参数。
 * 用于把 FEN 坐标（列 a..i、行 0..9）换成屏幕像素。
 */
public final class Geo {
    public final double[] cols = new double[9]; // 各列像素 X（rx=0..8）
    public final double[] rows = new double[10]; // 各行像素 Y（ry=0..9）
    public double gx, gy;

    /** 深拷贝。 */
    public Geo copy() {
        // cols and rows are final fixed-size arrays, so copying their elements gives the copy
        // arrays of its own.
        Geo c = new Geo();
        System.arraycopy(cols, 0, c.cols, 0, cols.length);
        System.arraycopy(rows, 0, c.rows, 0, rows.length);
        c.gx = gx;
        c.gy = gy;
        return c;
    }

    /** 列字母 → 屏幕 X（px）；不在 a..i 时返回 -1。 */
    public int pxFile(char fc) {
        int fi = fc - 'a';
        // Example: 'c' gives index 2 and returns cols[2] rounded; 'j' gives 9 and returns -1.
        return (fi >= 0 && fi < 9) ? (int) Math.round(cols[fi]) : -1;
    }

    /** 行数字 → 屏幕 Y（px）；不在 0..9 时返回 -1。flipRank 为 true 时 ry = rk，否则 ry = 9 − rk。 */
    public int pxRank(char rc) {
        int rk = rc - '0';
        if (rk < 0 || rk > 9) return -1;
        // Example: with flipRank false, rank '0' maps to rows[9] and rank '9' to rows[0].
        int ry = Recognizer.flipRank ? rk : (9 - rk);
        return (ry >= 0 && ry < 10) ? (int) Math.round(rows[ry]) : -1;
    }

    /** 「cols=…,… rows=…,… gx=… gy=…」（供诊断日志用）。 */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("cols=");
        for (int i = 0; i < 9; i++) {
            sb.append(Math.round(cols[i]));
            if (i < 8) sb.append(',');
        }
        sb.append(" rows=");
        for (int i = 0; i < 10; i++) {
            sb.append(Math.round(rows[i]));
            if (i < 9) sb.append(',');
        }
        sb.append(String.format(" gx=%.2f gy=%.2f", gx, gy));
        return sb.toString();
    }
}
