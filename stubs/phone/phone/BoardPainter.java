/*
 * Stands in for the game app's board as the phone shows it: paints a full screen of 0xRRGGBB
 * pixels with a dark app background, a board rectangle centred horizontally, the dark grid (river
 * gap and palace diagonals included) and round pieces. Each piece has a warm face, an ink ring and
 * one bold geometric mark per type, red ink for uppercase and black for lowercase letters.
 */
package phone;

import java.util.Arrays;

/** 游戏画面替身：按屏宽定列距，棋盘水平居中、网格顶约在四分之一屏高处。 */
public final class BoardPainter {
    private static final int APP = 0x1c1e24, BOARD = 0xc8b9a5, LINE = 0x463223,
                             FACE = 0xf0cd8c, RED = 0xc81e1e, BLACK = 0x1e1e1e;
    private final int w, h, left, top, r, lw;
    private final double gx, gy;

    public BoardPainter(int screenW, int screenH) {
        w = screenW; h = screenH;
        gx = 117.5 * w / 1080; gy = 112.3 * w / 1080;
        left = (int) Math.round(w / 2.0 - 4 * gx); top = h / 4;
        r = (int) Math.round(0.45 * gx); lw = Math.max(2, (int) Math.round(3.0 * w / 1080));
    }

    public int colX(int c) { return left + (int) Math.round(c * gx); }

    public int rowY(int r) { return top + (int) Math.round(r * gy); }

    /** cells[r][c] 按屏幕所见、上行在前；'.' 空，大写红、小写黑。 */
    public int[] paint(char[][] cells) {
        int[] p = new int[w * h];
        Arrays.fill(p, APP);
        rect(p, (int) (colX(0) - gx / 2), (int) (rowY(0) - 0.6 * gy), (int) (colX(8) + gx / 2), (int) (rowY(9) + 0.6 * gy), BOARD);
        for (int i = 0; i < 10; i++) line(p, 0, i, 8, i);
        for (int c = 0; c < 9; c++)
            if (c == 0 || c == 8) line(p, c, 0, c, 9);
            else { line(p, c, 0, c, 4); line(p, c, 5, c, 9); }   // 河界处断开
        for (int i = 0; i <= 7; i += 7) { line(p, 3, i, 5, i + 2); line(p, 5, i, 3, i + 2); }   // 九宫斜线
        for (int i = 0; i < 10; i++)
            for (int c = 0; c < 9; c++) if (cells[i][c] != '.') piece(p, colX(c), rowY(i), cells[i][c]);
        return p;
    }

    private void rect(int[] p, int x0, int y0, int x1, int y1, int color) {
        for (int y = Math.max(0, y0); y < Math.min(h, y1); y++)
            Arrays.fill(p, y * w + Math.max(0, x0), y * w + Math.min(w, x1), color);
    }

    /** 交点 (c0,r0)→(c1,r1) 的粗 lw 线段。 */
    private void line(int[] p, int c0, int r0, int c1, int r1) {
        int x0 = colX(c0), y0 = rowY(r0), x1 = colX(c1), y1 = rowY(r1), a = lw / 2;
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= n; i++) {
            int x = x0 + (x1 - x0) * i / n, y = y0 + (y1 - y0) * i / n;
            rect(p, x - a, y - a, x - a + lw, y - a + lw, LINE);
        }
    }

    private void piece(int[] p, int cx, int cy, char f) {
        int ink = Character.isUpperCase(f) ? RED : BLACK, t = Math.max(3, r / 7), m = r * 11 / 20;
        int ro = r - r / 8, ri = ro - t;   // 墨环内外半径
        char k = Character.toLowerCase(f);
        for (int dy = -r; dy <= r; dy++)
            for (int dx = -r; dx <= r; dx++) {
                int d = dx * dx + dy * dy;
                if (d > r * r) continue;
                boolean on = d <= ro * ro && d > ri * ri || mark(k, dx, dy, m, t);
                p[(cy + dy) * w + cx + dx] = on ? ink : FACE;
            }
    }

    /** 各兵种的记号(红黑同形)：帅十字、仕叉、相方框、马三角、车三横、炮圆圈、兵圆点。 */
    private static boolean mark(char k, int x, int y, int m, int t) {
        int ax = Math.abs(x), ay = Math.abs(y), d = x * x + y * y;
        if (ax > m || ay > m) return false;
        switch (k) {
            case 'k': return ax < t || ay < t;
            case 'a': return Math.abs(ax - ay) < t;
            case 'b': return ax > m - t || ay > m - t;
            case 'n': return 2 * ax < y + m;
            case 'r': return ay < t / 2 + 1 || ay > m - t;
            case 'c': return d <= m * m && d > (m - t) * (m - t);
            default:  return 4 * d <= m * m;
        }
    }
}
