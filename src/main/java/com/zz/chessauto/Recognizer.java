/*
 * Reads a Chinese chess board from a screenshot and reports the position as FEN, using pure Java
 * with no Android types. A full read, readPosition, locates the grid (or takes a supplied Geo),
 * finds round piece blobs with MarbleFind and snaps each one to its nearest intersection. It then
 * classifies each piece by normalized cross-correlation against Templates, which buildTemplates
 * samples from an opening position. readIncremental reuses the previous frame's Prev snapshot and
 * re-reads only cells whose pixels changed, returning null whenever the caller should fall back to
 * a full read. Every recognition call shares the instance's patch buffers (rgb, qmv, qsum), so one
 * instance must serve one thread at a time.
 */
package com.zz.chessauto;

import com.zz.chessauto.MarbleFind.Marble;

import java.util.Arrays;
import java.util.HashMap;

/**
 * 读棋引擎 — 可移植核心（无 Android 依赖，纯 Java）。
 *
 * readPosition() 检测棋盘网格后逐格识别整盘；readIncremental() 只重识与上帧相比变化的格。
 * buildTemplates 由开局局面自采模板。
 */
public final class Recognizer {

    /** 初始摆子 (列1-9, 行1-10, FEN 字母) */
    public static final char[][] LAYOUT = buildLayout();
    /**
     * Static fields initialise in textual order, so LAYOUT must stay declared above this line;
     * otherwise fromLayout would iterate a null table.
     */
    public static final String OPENING_FEN = fromLayout();
    /** true = 黑将在红帅下方，输出 FEN 时上下翻转 */
    public static volatile boolean flipRank = false;  // 默认不翻转

    /** 由开局摆法生成初始摆子表：每项 [列字符, 行字符, FEN 字母] */
    private static char[][] buildLayout() {
        // Ranks are listed from array row 0 (black's back rank) down to row 9 (red's back rank); a
        // digit means that many empty files.
        String[] rows = {
            "rnbakabnr", "9", "1c5c1", "p1p1p1p1p",
            "9", "9", "P1P1P1P1P", "1C5C1", "9", "RNBAKABNR"
        };
        // 32 slots, one per starting piece; the copy at the end trims to the count actually
        // written.
        char[][] out = new char[32][3];
        int n = 0;
        for (int row = 0; row < 10; row++) {
            int col = 0;
            for (int j = 0; j < rows[row].length(); j++) {
                char c = rows[row].charAt(j);
                // A digit advances the column without placing anything. For "1c5c1", '1' moves col
                // to 1, 'c' lands at col 2 giving ['2','3','c'], '5' moves col to 7, and 'c' lands
                // at col 8 giving ['8','3','c'].
                if (c >= '1' && c <= '9') col += c - '0';
                else { col++; out[n][0] = (char) ('0' + col); out[n][1] = (char) ('0' + row + 1); out[n][2] = c; n++; }
            }
        }
        // n is 32 for the layout above, so this copy only drops unused slots if the row strings
        // change.
        return Arrays.copyOf(out, n);
    }

    /** 根据盘面自动判定方向：k 所在行号 > K 所在行号 → 翻转 */
    public static void updateOrientation(char[][] cells) {
        // Row indices of the black king (k) and red king (K); -1 means that king was not seen on
        // the board.
        int rk = -1, kk = -1;
        for (int r = 0; r < 10; r++) for (int c = 0; c < 9; c++) {
            char ch = cells[r][c];
            if (ch == 'k') rk = r; else if (ch == 'K') kk = r;
        }
        // The shared flag changes only when both kings are found on different rows. For example, k
        // on row 9 and K on row 0 sets flipRank to true. A missing king leaves the previous
        // orientation in place for every later fenOriented call.
        if (rk >= 0 && kk >= 0 && rk != kk) flipRank = rk > kk;
    }
    /** 按当前朝向输出 FEN(flipRank 时行序倒置) */
    public static String fenOriented(char[][] b) {
        if (!flipRank) return toFen(b);
        char[][] f = new char[10][9];
        // Array row r takes source row 9-r, so the bottom rank is written first and the FEN reads
        // from the other side.
        for (int r = 0; r < 10; r++) System.arraycopy(b[9 - r], 0, f[r], 0, 9);
        return toFen(f);
    }

    /** 初始摆子表 → 开局 FEN */
    private static String fromLayout() {
        char[][] b = new char[10][9];
        for (int r = 0; r < 10; r++) Arrays.fill(b[r], '.');
        // Entries hold 1-based column and row characters, so subtracting '1' gives 0-based
        // indices, with the row used as the first array index.
        for (char[] cr : LAYOUT) b[cr[1] - '1'][cr[0] - '1'] = cr[2];
        return toFen(b);
    }

    // HOT-PATH 复用的工作缓冲
    private final float[] rgb = new float[Templates.CANON * Templates.CANON * 3];
    /**
     * Scratch buffer for the Lanczos resize, sized for a 200-pixel source patch; needTmp grows it
     * when a larger patch arrives.
     */
    private float[] rgbTmp = new float[200 * Templates.CANON * 3];
    /**
     * Grows only, to patch*119*3 floats; it is never shrunk.
     */
    private void needTmp(int patch) { int n = patch * Templates.CANON; if (rgbTmp.length < n * 3) rgbTmp = new float[n * 3]; }
    /**
     * Gray values of the current patch at each Templates.CIRC sample point, refilled by every
     * normPatch call and read by ncc.
     */
    private final float[] qmv = new float[Templates.CIRC.length];
    /**
     * Sum and sum of squares of qmv, cached so ncc can compute mean and variance without a second
     * pass.
     */
    private double qsum, qsum2;
    /**
     * Holds the raw crop before resizing and is kept separate from rgb, because resizeRgb reads
     * this array while writing into rgb.
     */
    private float[] resizeIn = new float[0];   // 非 119 patch 的 resize 输入(单独，勿与处理缓冲混用)
    /**
     * Detection workspaces are cached per window size: marbleWork for whole-board searches and
     * localWork for the small windows used by nearestMarble.
     */
    private MarbleFind.Work marbleWork, localWork;
    private int mw, mh;

    /**
     * Reallocates only when the search window's width or height differs from the last call;
     * otherwise the same Work is returned.
     */
    private MarbleFind.Work work(int w, int h) {
        if (marbleWork == null || mw != w || mh != h) { marbleWork = new MarbleFind.Work(w, h); mw = w; mh = h; }
        return marbleWork;
    }
    /** 棋盘网格外扩 ROI_PAD 的搜索区域(裁到图像范围内) */
    private static int[] roi(Img img, Geo g) {
        // Returns {left, top, right, bottom}, spanning from the first to the last grid column and
        // row, padded by ROI_PAD and clamped to the image edges.
        return new int[]{
            Math.max(0, (int)g.cols[0] - MarbleFind.ROI_PAD),
            Math.max(0, (int)g.rows[0] - MarbleFind.ROI_PAD),
            Math.min(img.w, (int)g.cols[8] + MarbleFind.ROI_PAD),
            Math.min(img.h, (int)g.rows[9] + MarbleFind.ROI_PAD)};
    }
    private Marble[] findMarbles(Img img, Geo g) {
        int[] r = roi(img, g);
        return MarbleFind.find(img, r[0], r[1], r[2], r[3], work(r[2] - r[0], r[3] - r[1]));
    }

    /**
     * 自采模板：按初始摆子表把 32 枚初始棋子逐一对上最近的木牌，自动标注后建模板。
     * @return null 表示采集失败(棋子没对上)
     */
    public Templates buildTemplates(Img img, Geo g, StringBuilder logSb) {
        // Marbles are detected once for the whole board, and each layout entry below then searches
        // this same list.
        Marble[] marbles = findMarbles(img, g);
        Templates.T[] all = new Templates.T[LAYOUT.length];
        int filled = 0;
        for (int idx = 0; idx < LAYOUT.length; idx++) {
            char[] spec = LAYOUT[idx];
            int cl = spec[0] - '1', ro = spec[1] - '1';
            double tx = g.cols[cl], ty = g.rows[ro];
            int n = marbles.length; double best = Double.MAX_VALUE; Marble near = null;
            // Linear scan for the smallest squared distance to the expected intersection. Nothing
            // stops two layout entries from choosing the same marble.
            for (int i = 0; i < n; i++) {
                Marble p = marbles[i];
                double d = (p.x - tx) * (p.x - tx) + (p.y - ty) * (p.y - ty);
                if (d < best) { best = d; near = p; }
            }
            if (near == null) {
                if (logSb != null) logSb.append("  !! (列" + (cl + 1) + ",行" + (ro + 1) + ") 附近无木牌\n");
                return null;
            }
            // The offset check is per axis against DXY_X and DXY_Y, not a radial distance. Any
            // single miss aborts the whole capture with null rather than returning partial
            // templates.
            if (Math.abs(near.x - tx) > DXY_X || Math.abs(near.y - ty) > DXY_Y) {
                if (logSb != null) logSb.append(String.format(
                    "  !! (列%d,行%d) 最近木牌偏移过大 dx=%.0f dy=%.0f r=%.1f\n", cl + 1, ro + 1,
                    near.x - tx, near.y - ty, near.r));
                return null;
            }
            // Fills rgb, qmv, qsum and qsum2 for this marble; the template below takes its vector
            // from qmv.
            normPatch(img, near.x, near.y, near.r);
            char fen = LAYOUT[idx][2];
            // qmv is overwritten by the next normPatch call, so it must be cloned here. Uppercase
            // FEN letters mark red, and column and row are stored 1-based.
            all[idx] = new Templates.T(fen, fen >= 'A' && fen <= 'Z', cl + 1, ro + 1, near.r, qmv.clone());
            filled++;
            // Only the first four pieces are logged, to keep the log short.
            if (logSb != null && idx < 4) logSb.append(String.format("  (列%d,行%d) %c  r=%.1f\n", cl + 1, ro + 1, LAYOUT[idx][2], near.r));
        }
        // Reaching this line means every entry matched, so filled always equals LAYOUT.length
        // here.
        if (logSb != null) logSb.append("  模板自采完成 " + filled + "/" + LAYOUT.length + "\n");
        return new Templates(all);
    }

    /** 木牌中心与网格交点的最大允许偏移(px)，随分辨率缩放。 */
    public static int DXY_X = 45, DXY_Y = 50;

    // === 可调参数(像素类随分辨率缩放) ===
    public static int REFINE_RAD = 10;
    /**
     * Step size for the single-cell refinement.
     */
    public static int REFINE_STEP = 4;
    public static final float REFINE_GOOD = 0.85f;      // NCC≥此 → 停精修
    public static final float REFINE_MARGIN = 0.06f;
    public static final float REFINE_TH = 0.66f;        // 单格精修触发阈值
    /**
     * Pixel sizes for incremental reads: the diff sampling half-width and step, the occupancy disk
     * radius, and the half-size of the local re-detection window. applyScale overwrites all of
     * them.
     */
    public static int INC_HS = 44, INC_STEP = 4, INC_OCC_RAD = 40, LOCAL_HALF = 120;  // 增量/落点重跑: 半窗/采样步长/占位用径 px
    /**
     * changed in readIncremental is sized INC_MAX_CELLS+1, and the read bails out as soon as a
     * change beyond this count is found.
     */
    public static final int INC_MAX_CELLS = 20;         // 变化格 >20 → 降级全盘
    public static final int INC_CHG_TH = 16;            // 增量变化阈(0-255)
    public static final float INC_OCC_RATIO = 0.25f;    // 偏红像素占比≥此=有子
    public static final float RED_TH = 0.05f;           // redFrac > 此 → 红子
    /** 按分辨率缩放像素类阈值(Scale.px)。 */
    public static void applyScale(double s) {
        // The static block below runs this once at class load, so the pixel fields hold Scale.px
        // results rather than their literal initialisers; REFINE_RAD, for instance, comes from a
        // base of 15, not 10.
        REFINE_RAD   = Scale.px(15);
        DXY_X        = Scale.px(45);
        DXY_Y        = Scale.px(50);
        // 增量基准/落点重跑的局部搜索也随分辨率缩放
        INC_HS      = Scale.px(44);
        INC_STEP    = Scale.px(4);
        INC_OCC_RAD = Scale.px(40);
        LOCAL_HALF  = Scale.px(120);
    }
    static { applyScale(1.0); }

    /** 增量：落点(row,col)附近局部重检测，取距网格点最近的木牌；附近无木牌→null */
    private Marble nearestMarble(Img img, Geo g, int row, int col) {
        // The window is centred on the intersection and clamped to the image, so near an edge it
        // is smaller than 2*LOCAL_HALF on a side.
        int cx = (int) g.cols[col], cy = (int) g.rows[row];
        int left = Math.max(0, cx - LOCAL_HALF), top = Math.max(0, cy - LOCAL_HALF);
        int right = Math.min(img.w, cx + LOCAL_HALF), bottom = Math.min(img.h, cy + LOCAL_HALF);
        int w = right - left, h = bottom - top;
        // Reuses the cached workspace only when the clamped window has exactly the same size as
        // last time.
        if (localWork == null || localWork.w != w || localWork.h != h)
            localWork = new MarbleFind.Work(w, h);
        Marble[] ms = MarbleFind.find(img, left, top, right, bottom, localWork);
        Marble near = null; double best = Double.MAX_VALUE;
        for (Marble m : ms) {
            // The coordinates are widened to double before squaring, so large offsets cannot
            // overflow int.
            double d = (double) (m.x - cx) * (m.x - cx) + (double) (m.y - cy) * (m.y - cy);
            if (d < best) { best = d; near = m; }
        }
        if (near == null) return null;
        // Uses the same per-axis tolerance as full reads, so a marble that sits visibly closer to
        // a neighbouring intersection can still be rejected here.
        if (Math.abs(near.x - cx) > DXY_X || Math.abs(near.y - cy) > DXY_Y) return null;
        return near;
    }

    // ===== 增量读：帧差 =====
    /** 帧快照+上帧结果。fillPrev 把本帧快照/盘面/逐格结果存下，供下帧增量读。 */
    public static final class Prev {
        /**
         * snap is a copy of the frame's packed pixels, with w and h as its dimensions. board and
         * rec hold the previous result, and occupied is its piece count.
         */
        public int[] snap; public int w, h;
        public char[][] board; public Cell[][] rec; public int occupied;
    }
    public static void fillPrev(Prev p, Result r, Img img) {
        // The snapshot buffer is reused across frames and reallocated only when the pixel count
        // changes.
        if (p.snap == null || p.snap.length != img.px.length) p.snap = new int[img.px.length];
        System.arraycopy(img.px, 0, p.snap, 0, img.px.length);
        p.w = img.w; p.h = img.h;
        if (p.board == null) { p.board = new char[10][9]; p.rec = new Cell[10][9]; }
        // The rows are copied so the caller may modify Result afterwards, but Cell objects in rec
        // are shared references, not copies.
        for (int i = 0; i < 10; i++) { System.arraycopy(r.board[i], 0, p.board[i], 0, 9); System.arraycopy(r.rec[i], 0, p.rec[i], 0, 9); }
        p.occupied = r.occupied;
    }
    /** 当前帧与 prev 快照在网格点 (cx,cy) 处的差 */
    private static int cellDiff(Img img, Prev prev, int cx, int cy) {
        // Uses the snapshot's own width as its row stride, so a size mismatch cannot index past
        // the wrong row.
        return diffAt(img, prev.snap, prev.w, cx, cy);
    }
    /** 以 (cx,cy) 为中心、半宽 INC_HS、步长 INC_STEP 的方格采样，
     *  返回与快照对应像素的平均 RGB 绝对差(0-255)。 */
    static int diffAt(Img img, int[] snap, int snapW, int cx, int cy) {
        // With INC_HS 44 and INC_STEP 4, offsets run from -44 to 44 in 23 steps, so a cell fully
        // inside the image takes 23×23 = 529 samples.
        long sum = 0; int n = 0;
        for (int dy = -INC_HS; dy <= INC_HS; dy += INC_STEP) {
            int y = cy + dy; if (y < 0 || y >= img.h) continue;
            int imgRow = y * img.w, snapRow = y * snapW;
            for (int dx = -INC_HS; dx <= INC_HS; dx += INC_STEP) {
                int x = cx + dx; if (x < 0 || x >= img.w) continue;
                // Protects against a snapshot that is shorter than the current frame.
                if (snapRow + x < 0 || snapRow + x >= snap.length) continue;   // 超出快照范围→跳过
                int a = img.px[imgRow + x] & 0xffffff, b = snap[snapRow + x] & 0xffffff;
                // Identical pixels add nothing but are still counted in n below, so the result is
                // a mean over every sample, not just the changed ones.
                if (a != b) sum += Math.abs(((a >>> 16) & 0xff) - ((b >>> 16) & 0xff))
                                + Math.abs(((a >>> 8) & 0xff) - ((b >>> 8) & 0xff)) + Math.abs((a & 0xff) - (b & 0xff));
                n++;
            }
        }
        // Dividing by n*3 gives a per-channel mean. One pixel off by 30 on each channel among 529
        // samples gives 90 / 1587, which rounds to 0, so isolated noise does not trigger a change.
        return n == 0 ? 0 : (int) (sum / (n * 3));
    }
    /** 两帧在 90 个网格点处逐格比较，返回变化格数；参数缺失或尺寸不一致返回 99。 */
    public static int diffCells(Img a, Img b, Geo g) {
        // 99 is larger than the 90 cells on the board, so callers can treat it as "everything
        // changed".
        if (a == null || b == null || g == null || a.w != b.w || a.h != b.h || a.px.length != b.px.length) return 99;
        int n = 0;
        // The row y is fixed per rank, and each of the 9 columns compares frame a against b's
        // pixels.
        for (int r = 0; r < 10; r++) { int cy = (int) g.rows[r];
            for (int c = 0; c < 9; c++)
                if (diffAt(a, b.px, b.w, (int) g.cols[c], cy) > INC_CHG_TH) n++;
        }
        return n;
    }

    /** 增量：半径 INC_OCC_RAD 圆形邻域内 R−B>50 的像素占比 ≥ INC_OCC_RATIO 视为有子。 */
    private static boolean occupied(Img a, int cx, int cy) {
        // rad holds the squared radius, so the disk test below needs no square root.
        long drop = 0; int n = 0, rad = INC_OCC_RAD * INC_OCC_RAD;
        for (int dy = -INC_OCC_RAD; dy <= INC_OCC_RAD; dy += 2) { int y = cy + dy; if (y < 0 || y >= a.h) continue;
            int ar = y * a.w;
            for (int dx = -INC_OCC_RAD; dx <= INC_OCC_RAD; dx += 2) { int x = cx + dx; if (x < 0 || x >= a.w) continue;
                // Sampling every 2 px on a square and skipping corners outside the circle keeps
                // the sample area round.
                if (dx * dx + dy * dy > rad) continue;
                // Counts pixels where red exceeds blue by more than 50; empty cells are expected
                // to fail this test.
                n++; int c = a.px[ar + x]; if (((c >>> 16) & 0xff) - (c & 0xff) > 50) drop++;
            }
        }
        // Zero samples (the centre far outside the image) counts as empty.
        return n > 0 && (float) drop / n >= INC_OCC_RATIO;
    }
    /** 增量读：只读 diff 出变化的格(含占位判定)，其余抄 prev。变化格>INC_MAX_CELLS→null(降级全盘)。 */
    public Result readIncremental(Img img, Templates t, Geo geo, Prev prev) {
        // Each null return tells the caller to do a full readPosition instead.
        if (prev == null || prev.snap == null || prev.board == null || prev.rec == null) return null;
        if (prev.w != img.w || prev.h != img.h) return null;   // 尺寸变了→降级全盘
        long t0 = System.nanoTime();
        // Indices are packed as row*9+col; row 3, col 4 gives 31, which is decoded below with /
        // and %.
        int[] changed = new int[INC_MAX_CELLS + 1]; int nc = 0;
        for (int row = 0; row < 10; row++) {
            int cy = (int) geo.rows[row];
            for (int col = 0; col < 9; col++)
                if (cellDiff(img, prev, (int) geo.cols[col], cy) > INC_CHG_TH) {
                    // Returns as soon as a change beyond INC_MAX_CELLS is found, so the array
                    // never overflows.
                    if (nc >= INC_MAX_CELLS) return null;   // 误读风险→降级
                    changed[nc++] = row * 9 + col;
                }
        }
        long d1 = System.nanoTime();
        Result rr = new Result(); rr.geo = geo;
        // Unchanged cells keep the previous letters and Cell references.
        for (int i = 0; i < 10; i++) { System.arraycopy(prev.board[i], 0, rr.board[i], 0, 9); System.arraycopy(prev.rec[i], 0, rr.rec[i], 0, 9); }
        rr.occupied = prev.occupied;
        for (int i = 0; i < nc; i++) {
            int idx = changed[i]; int row = idx / 9, col = idx % 9;
            int cx = (int) geo.cols[col], cy = (int) geo.rows[row];
            // had records the state before this frame, so occupied is adjusted only when a cell
            // actually flips between empty and filled.
            boolean had = rr.board[row][col] != '.';
            // Only the occupancy test decides whether a changed cell is now empty; no template
            // matching is run for it.
            boolean isOcc = occupied(img, cx, cy);
            if (!isOcc) {   // 走空=消失
                if (had) rr.occupied--;
                rr.board[row][col] = '.'; rr.rec[row][col] = null;
            } else {        // 新落子→局部重检测识别
                // If no marble lies within the DXY tolerance, the incremental result cannot be
                // trusted, so the method gives up rather than guessing.
                Marble nb = nearestMarble(img, geo, row, col);
                if (nb == null) return null;   // 附近无木牌→降级全盘
                float[] s = new float[4]; matchOne(img, nb.x, nb.y, nb.r, t, s);
                boolean refined = false;
                // Refinement runs only on weak matches below REFINE_TH; the first four outputs
                // overwrite the initial score.
                if (s[1] < REFINE_TH) { float[] r2 = new float[6]; refineMatch(img, nb.x, nb.y, nb.r, t, r2); System.arraycopy(r2, 0, s, 0, 4); refined = true; }
                // Unlike readPosition, cy stores the detected marble's y even after refinement.
                Cell c = new Cell(); c.fen = (char) s[0]; c.ncc = s[1]; c.margin = s[2]; c.red = s[3] > .5f; c.r = nb.r; c.cy = nb.y; c.refined = refined;
                rr.board[row][col] = c.fen; rr.rec[row][col] = c;
                if (!had) rr.occupied++;
            }
        }
        // Marbles are rebuilt from the board at exact grid intersections with the standard radius,
        // not at their detected positions.
        Marble[] ms = new Marble[rr.occupied]; int mi = 0;
        for (int r = 0; r < 10; r++) for (int k = 0; k < 9; k++)
            if (rr.board[r][k] != '.') ms[mi++] = new Marble((int) geo.cols[k], (int) geo.rows[r], Templates.R_STD);
        // changed is set to the number of re-read cells here; a full read leaves it at -1.
        rr.marbles = ms; rr.changed = nc;
        updateOrientation(rr.board); rr.fen = fenOriented(rr.board);
        long d2 = System.nanoTime();
        // No grid detection happens here, so msDetect is 0. msMarble holds the frame-diff time and
        // msMatch the re-recognition time.
        rr.msDetect = 0; rr.msMarble = (d1 - t0) / 1e6; rr.msMatch = (d2 - d1) / 1e6; rr.msTotal = (d2 - t0) / 1e6;
        return rr;
    }

    /** 自动检测棋盘后读整盘 */
    public Result readPosition(Img img, Templates t) { return readPosition(img, t, null); }
    /** readPosition 变体：geoHint 非空时直接用，跳过棋盘检测 */
    public Result readPosition(Img img, Templates t, Geo geoHint) {
        long t0 = System.nanoTime();
        Result rr = new Result();
        // Empty cells must be '.' for toFen and fixOverflow to work.
        for (int i = 0; i < 10; i++) Arrays.fill(rr.board[i], '.');
        // A supplied hint skips BoardDetect entirely, so the caller is responsible for its
        // accuracy.
        Geo geo = geoHint != null ? geoHint : BoardDetect.detect(img);
        rr.geo = geo;
        long t1 = System.nanoTime();
        rr.msDetect = (t1 - t0) / 1e6;
        // With no grid, the board stays empty, fen stays null and ok() returns false.
        if (geo == null) return rr;
        Marble[] ms = findMarbles(img, geo);
        rr.marbles = ms;
        long t2 = System.nanoTime();
        rr.msMarble = (t2 - t1) / 1e6;
        // 每木牌找最近交点(偏移 ≤ DXY 才认)；同格多牌取更近；逐格 NCC 识别
        HashMap<Long, Marble> best = new HashMap<>();
        HashMap<Long, double[]> bestD = new HashMap<>();
        for (Marble m : ms) {
            // Column and row are chosen independently, each as the nearest grid line on its own
            // axis.
            int ci = nearest(geo.cols, m.x), ri = nearest(geo.rows, m.y);
            double ddx = m.x - geo.cols[ci], ddy = m.y - geo.rows[ri];
            if (Math.abs(ddx) > DXY_X || Math.abs(ddy) > DXY_Y) continue;   // 远离所有交点 → 假木牌
            // Packs column into the upper bits and row into the low 8 bits; column 4, row 7 gives
            // 4*256+7 = 1031. The Manhattan offset dd decides between competing marbles.
            long key = ((long) ci << 8) | ri; double dd = Math.abs(ddx) + Math.abs(ddy);
            double[] prev = bestD.get(key);
            // The closer marble wins a cell, and an equal offset keeps the one seen first.
            if (prev == null || prev[0] > dd) { best.put(key, m); bestD.put(key, new double[]{dd}); }
        }
        Long[] keys = best.keySet().toArray(new Long[0]);
        // Sorting the packed keys visits cells column by column, then row by row, so results do
        // not depend on HashMap order.
        Arrays.sort(keys);
        for (long k : keys) {
            int c = (int) (k >> 8), r = (int) (k & 0xffL);
            Marble mm = best.get(k);
            float[] s = new float[4];
            matchOne(img, mm.x, mm.y, mm.r, t, s);
            int refinedCy = mm.y;
            boolean refined = false;
            // refineMatch may move the centre; only its y is kept, as cell.cy.
            if (s[1] < REFINE_TH) {   // 精修：邻域扫描找更高 NCC 的落点
                float[] r2 = new float[6]; refineMatch(img, mm.x, mm.y, mm.r, t, r2);
                System.arraycopy(r2, 0, s, 0, 4);
                refinedCy = (int) r2[5]; refined = true;
            }
            Cell cell = new Cell();
            cell.fen = (char) s[0]; cell.ncc = s[1]; cell.margin = s[2];
            cell.red = s[3] > 0.5f; cell.r = mm.r; cell.cy = refinedCy; cell.refined = refined;
            rr.board[r][c] = cell.fen;
            rr.rec[r][c] = cell;
        }
        // This counts cells before fixOverflow, which decrements occupied for every cell it
        // clears.
        rr.occupied = keys.length;
        // Must run before updateOrientation so that surplus kings cannot sway the flip decision.
        fixOverflow(rr);   // 轻校正：类别配额约束
        updateOrientation(rr.board);
        rr.fen = fenOriented(rr.board);
        rr.msMatch = (System.nanoTime() - t2) / 1e6;
        rr.msTotal = (System.nanoTime() - t0) / 1e6;
        return rr;
    }

    /** 轻校正：每类棋子数超过上限(将/帅1，兵/卒5，其余2)时，逐个去掉 NCC 最低的格。 */
    private static void fixOverflow(Result rr) {
        // side is 0 for black (lowercase) and 1 for red (uppercase); each colour's pieces are capped
        // separately.
        for (int side = 0; side < 2; side++) {
            char[] order = side == 0 ? new char[]{'k', 'a', 'b', 'n', 'r', 'c', 'p'}
                                  : new char[]{'K', 'A', 'B', 'N', 'R', 'C', 'P'};
            for (char piece : order) {
                int cap = capOf(piece);
                for (;;) {
                    // Each pass recounts this piece and finds its lowest-NCC cell; the loop repeats
                    // until the count fits its cap.
                    int cnt = 0, wr = -1, wc = -1; float wn = Float.MAX_VALUE;
                    for (int r = 0; r < 10; r++) for (int k = 0; k < 9; k++) {
                        if (rr.board[r][k] != piece) continue;
                        cnt++;
                        // A cell with no Cell record scores -1, so it is removed before any scored
                        // cell.
                        float nc = rr.rec[r][k] == null ? -1 : rr.rec[r][k].ncc;
                        if (nc < wn) { wn = nc; wr = r; wc = k; }
                    }
                    // For example, three 'R' cells scoring 0.9, 0.8 and 0.7 exceed the cap of 2,
                    // so the 0.7 cell is cleared and the next pass stops.
                    if (cnt <= cap || wr < 0) break;
                    rr.board[wr][wc] = '.'; rr.rec[wr][wc] = null; if (rr.occupied>0) rr.occupied--;
                }
            }
        }
    }
    private static int capOf(char c) {
        switch (Character.toLowerCase(c)) {
            // One king per side.
            case 'k': return 1;
            case 'a': case 'b': return 2;
            case 'n': case 'r': case 'c': return 2;
            // Five pawns per side; any letter not listed falls back to the default cap of 2.
            case 'p': return 5;
            default: return 2;
        }
    }

    /* ===== 局面 ↔ FEN + 应用一步走法 ===== */
    public static char[][] parseFen(String fen) {
        // The board is allocated before the null check, but null input still returns null.
        char[][] b = new char[10][9];
        for (int r = 0; r < 10; r++) Arrays.fill(b[r], '.');
        // A null FEN returns null rather than an empty board.
        if (fen == null) return null;
        String[] rows = fen.split("/");
        if (rows.length != 10) return null;
        for (int r = 0; r < 10; r++) {
            int c = 0;
            for (int i = 0; i < rows[r].length(); i++) {
                char ch = rows[r].charAt(i);
                if (ch >= '1' && ch <= '9') c += ch - '0';
                else { if (c >= 9) return null; b[r][c++] = ch; }
            }
            // Each rank must add up to exactly 9 files. Any character other than 1-9 is placed as
            // a piece, and text after the board (such as side to move) would make the last rank
            // fail this check.
            if (c != 9) return null;
        }
        return b;
    }
    /** 应用一步 UCCI 走法(如 "h2e2")→新 FEN。列 a-i → 0-8；行数字 0-9 → 数组行 9-0(行0=上)。 */
    public static String applyMove(String fen, String move) {
        if (move == null || move.length() < 4) return null;
        char[][] b = parseFen(fen); if (b == null) return null;
        // Example "h2e2": ff = 7, fr = 9-2 = 7, tf = 4, tr = 7, so the piece at b[7][7] (the red
        // cannon in the opening) moves to b[7][4].
        int ff = move.charAt(0) - 'a';            // fromFile 0-8
        int fr = 9 - (move.charAt(1) - '0');      // fromRank 0-9
        int tf = move.charAt(2) - 'a';
        int tr = 9 - (move.charAt(3) - '0');
        if (ff < 0 || ff > 8 || tf < 0 || tf > 8 || fr < 0 || fr > 9 || tr < 0 || tr > 9) return null;
        char p = b[fr][ff];
        if (p == '.') return null;
        // Any piece on the destination is simply overwritten. Characters after the fourth are
        // ignored, and flipRank is not consulted.
        b[tr][tf] = p; b[fr][ff] = '.';
        return toFen(b);
    }
    /** 最近网格索引。 */
    private static int nearest(double[] arr, int v) {
        int idx = 0; double bd = Double.MAX_VALUE;
        // Strict < means a tie keeps the lower index.
        for (int i = 0; i < arr.length; i++) { double d = Math.abs(v - arr[i]); if (d < bd) { bd = d; idx = i; } }
        return idx;
    }

    public static String toFen(char[][] b) {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < 10; r++) {
            if (r > 0) sb.append('/');
            int emp = 0;
            for (int c = 0; c < 9; c++) {
                char ch = b[r][c];
                // Runs of '.' become digit counts, and every other character is emitted unchanged.
                if (ch == '.') emp++; else { if (emp > 0) { sb.append(emp); emp = 0; } sb.append(ch); }
            }
            if (emp > 0) sb.append(emp);
        }
        return sb.toString();
    }

    // ===== 归一化 119×119 patch + CIRC 采样点灰度 =====
    private void normPatch(Img img, int x, int y, float radius) {
        // The crop is 1.12 times the standard radius on each side of the centre, which makes it a
        // little larger than the piece disk.
        double R = Templates.R_STD * (double) Templates.K;
        // The code is written for this to round to 119, matching the template resolution; any
        // other size goes through Lanczos resampling.
        int size = (int) BoardDetect.rnd(2 * R);
        int sx = (int) BoardDetect.rnd(x - R), sy = (int) BoardDetect.rnd(y - R);
        // The crop origin is clamped so the square stays inside the image, which shifts the patch
        // off-centre near the edges.
        int sx2 = Math.max(0, Math.min(img.w - size, sx)), sy2 = Math.max(0, Math.min(img.h - size, sy));
        // In the common 119 case the pixels are unpacked straight into rgb, with no resize.
        if (size == Templates.CANON) {
            for (int yy = 0; yy < Templates.CANON; yy++) {
                int srow = (sy2 + yy) * img.w + sx2, orow = yy * Templates.CANON * 3;
                for (int xx = 0; xx < Templates.CANON; xx++) {
                    int color = img.px[srow + xx];
                    rgb[orow + xx * 3]     = (color >>> 16) & 0xff;
                    rgb[orow + xx * 3 + 1] = (color >>> 8) & 0xff;
                    rgb[orow + xx * 3 + 2] = color & 0xff;
                }
            }
        } else { // 非 119 → 先裁 size×size RGB 再 Lanczos 缩放到 119
            // resizeIn grows only when a larger crop needs more room.
            int need = size * size * 3;
            if (resizeIn.length < need) resizeIn = new float[need];
            for (int yy = 0; yy < size; yy++) {
                int srow = (sy2 + yy) * img.w + sx2, orow = yy * size * 3;
                for (int xx = 0; xx < size; xx++) {
                    int color = img.px[srow + xx];
                    resizeIn[orow + xx * 3]     = (color >>> 16) & 0xff;
                    resizeIn[orow + xx * 3 + 1] = (color >>> 8) & 0xff;
                    resizeIn[orow + xx * 3 + 2] = color & 0xff;
                }
            }
            needTmp(size);
            Lanczos.resizeRgb(resizeIn, size, rgb, Templates.CANON, rgbTmp);
        }
        int cl = Templates.CIRC.length;
        double s = 0, s2 = 0;
        for (int i = 0; i < cl; i++) {
            // CIRC entries index pixels within the 119×119 patch, and *3 converts that to the
            // float offset of the red channel.
            int pidx = Templates.CIRC[i] * 3;
            float gray = (rgb[pidx] + rgb[pidx + 1] + rgb[pidx + 2]) / 3f;
            qmv[i] = gray; s += gray; s2 += (double) gray * gray;
        }
        // These cached sums must match the current qmv; ncc relies on both coming from the same
        // normPatch call.
        qsum = s; qsum2 = s2;
    }

    private float redFrac() {
        int red = 0, n = Templates.CIRC.length;
        for (int i = 0; i < n; i++) {
            int pidx = Templates.CIRC[i] * 3;
            float r = rgb[pidx], g = rgb[pidx + 1], b = rgb[pidx + 2];
            // A sample counts as red when red clearly beats green and is bright, while the overall
            // sum below 570 excludes near-white pixels.
            if (r - g > 70 && r > 100 && r + g + b < 570) red++;
        }
        return (float) red / n;
    }

    private float ncc(Templates.T s) {
        int n = qmv.length;
        double dot = 0;
        float[] sv = s.mv;
        // The raw dot product is combined below with the sums to give a covariance without
        // subtracting means per element.
        for (int i = 0; i < n; i++) dot += (double) qmv[i] * sv[i];
        double cov = dot - qsum * s.sum / n;
        double vq = qsum2 - qsum * qsum / n, vs = s.sum2 - s.sum * s.sum / n;
        // A flat patch or template has zero variance, and -1 is returned rather than dividing by
        // zero.
        if (vq <= 0 || vs <= 0) return -1f;
        double d = Math.sqrt(vq) * Math.sqrt(vs);
        return d > 1e-6 ? (float) (cov / d) : -1f;
    }

    private void classify(Templates t, float[] out) {
        boolean isRed = redFrac() > RED_TH;
        // The colour decision selects which template group is searched. If it is wrong, the piece
        // can only match templates of the other colour.
        Templates.T[] cand = isRed ? t.reds : t.blacks;
        // When the chosen colour has no templates, every template is searched.
        if (cand.length == 0) cand = t.all;
        // ncc is never below -1, so the first candidate always beats best = -2. bestF stays '?'
        // only when there are no candidates at all.
        float best = -2f, second = -3f; char bestF = '?';
        for (Templates.T s : cand) {
            float v = ncc(s);
            if (v > best) { second = best; best = v; bestF = s.fen; }
            else if (v > second) second = v;
        }
        // The margin is best minus runner-up. With a single candidate, second stays -3, so a 0.8
        // match reports a margin of 3.8.
        out[0] = bestF; out[1] = best; out[2] = best - second; out[3] = isRed ? 1 : 0;
    }

    private void matchOne(Img img, int x, int y, float radius, Templates t, float[] out) {
        normPatch(img, x, y, radius);
        classify(t, out);   // [fen, ncc, margin, isRed]
    }

    /**
     * 自适应精修：在 ±REFINE_RAD 邻域按 9→3→1 px 由粗到细扫描，
     * 每级以当前最佳点为中心，NCC ≥ REFINE_GOOD 即停。
     * out = [F, ncc, margin, isRed, cx, cy](cx/cy 为最终落点,供回写 Cell.cy)。
     */
    private void refineMatch(Img img, int x, int y, float radius, Templates t, float[] out) {
        float[] s = new float[4];
        matchOne(img, x, y, radius, t, s);
        // The starting point's score is the baseline; an offset replaces it only with a strictly
        // higher NCC.
        float bv = s[1], bm = s[2]; char bF = (char) s[0]; float bRed = s[3];
        int bx = x, by = y;
        int rad = (REFINE_RAD < 2) ? 2 : REFINE_RAD;   // 邻域半径至少 2
        int[] steps = {9, 3, 1};   // 粗→细步长
        for (int si = 0; si < steps.length; si++) {
            int step = steps[si];
            // With REFINE_RAD 15, stage one tries offsets -15, -6, 3, 12 (16 points). Stage two
            // covers ±9 in steps of 3, and stage three ±3 in steps of 1, 48 points each.
            int span = (si == 0) ? rad : steps[si - 1];   // 首级扫全半径; 后级扫上一级步长范围
            for (int dy = -span; dy <= span; dy += step)
                for (int dx = -span; dx <= span; dx += step) {
                    // The centre was already scored, either as the starting point or as the
                    // previous stage's best.
                    if (dx == 0 && dy == 0) continue;
                    int px = x + dx, py = y + dy;
                    matchOne(img, px, py, radius, t, s);
                    // The best result keeps its whole set of values (letter, margin and colour)
                    // from one match, not the best of each separately.
                    if (s[1] > bv) { bv = s[1]; bm = s[2]; bF = (char) s[0]; bRed = s[3]; bx = px; by = py; }
                }
            // Later stages search around the best point so far, so the final position can drift up
            // to rad+9+3 px from the start.
            x = bx; y = by;   // 下一级以当前最佳点为中心
            // The good-enough test runs only after a full stage, so a stage is never cut short.
            if (bv >= REFINE_GOOD) break;   // 成了即停
        }
        out[0] = bF; out[1] = bv; out[2] = bm; out[3] = bRed; out[4] = bx; out[5] = by;
    }

    // ===== 结果结构 =====
    public static final class Cell {
        /**
         * fen, ncc and margin come from classify. r is the marble radius, and cy is the y used for
         * matching (refined in full reads).
         */
        public char fen; public float ncc, margin, r; public boolean red; public int cy;
        public boolean refined;   // 此格是否经过精修
    }
    public static final class Result {
        public Geo geo;
        /** 增量读时变化的格数；-1 = 非增量读 */
        public int changed = -1;
        /**
         * Rows run top to bottom in image order; flipping for FEN happens only in fenOriented.
         */
        public char[][] board = new char[10][9];   // 识别盘面('.'=空，大写红/小写黑)
        public Cell[][] rec = new Cell[10][9];
        public Marble[] marbles;
        public int occupied;
        public String fen;
        public double msDetect, msMarble, msMatch, msTotal;
        /**
         * Only a missing grid counts as failure; low-confidence cells still report true.
         */
        public boolean ok() { return geo != null; }
        /** 逐格识别结果的 ASCII 盘 */
        public String ascii() {
            StringBuilder sb = new StringBuilder();
            for (int r = 0; r < 10; r++) {
                sb.append("  | ");
                // Each cell prints as its board character, with '.' for empty.
                for (int c = 0; c < 9; c++) sb.append(board[r][c]).append(' ');
                sb.append("|\n");
            }
            return sb.toString();
        }
        /** 低置信格数(ncc < th) */
        public int lowCount(float th) {
            int n = 0;
            for (int r = 0; r < 10; r++) for (int c = 0; c < 9; c++) {
                Cell cc = rec[r][c];
                // Cells without a Cell record are skipped, so cells without a recognition score
                // are never counted.
                if (cc != null && cc.ncc < th) n++;
            }
            return n;
        }
    }
}
