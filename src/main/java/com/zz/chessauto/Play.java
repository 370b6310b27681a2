/*
 * The auto-play controller. The HUD's button starts and pauses one worker thread, which loops:
 * take a fresh frame from CapService, calibrate the grid once (as Probe does), build the piece
 * templates once from the opening position, wait until the board has changed and settled, read
 * the position, work out whose turn it is from the last confirmed board, and on our turn ask the
 * engine and tap the move through TapService. The game record goes to GameLog, the state to the
 * HUD and Diag.
 */
package com.zz.chessauto;

import android.content.Context;
import android.os.SystemClock;

import java.util.Locale;

/**
 * 托管：读盘 → 判轮次 → 问引擎 → 点子，循环往复。
 *
 * <p>单例（get / peek），悬浮窗的 ▶/■ 经 {@link Hud.Callback} 开停；活在自己的线程里跑。
 */
public final class Play implements Hud.Callback {

    /** 我方执子 'w' 红 / 'b' 黑。 */
    public static volatile char ourSide = 'w';
    /**
     * Volatile because the UI thread sets it through setSide while the worker thread reads it in
     * updateSide and observe.
     */
    private static volatile boolean locked;

    public static boolean sideLocked() { return locked; }

    /** 'w' / 'b' 锁定执子方；其他值 = 自动（按将帅位置判定）。 */
    public static void setSide(char s) {
        // Locking to 'w' or 'b' fixes ourSide; any other value unlocks and leaves ourSide as it
        // was until updateSide next sets it.
        locked = s == 'w' || s == 'b';
        if (locked) ourSide = s;
    }

    /** 搜索深度与每步时间预算。 */
    static final int DEPTH = 12, BUDGET_MS = 3000;
    /** 得分颜色：领先 / 落后 / 均势。 */
    private static final int C_AHEAD = 0xFF66BB6A, C_BEHIND = 0xFFEF5350, C_EVEN = 0xFFE8EDF2;

    private static Play inst;

    public static synchronized Play get(Context ctx) {
        // Holds the application context so the singleton keeps no reference to an activity.
        if (inst == null) inst = new Play(ctx.getApplicationContext());
        return inst;
    }

    public static synchronized Play peek() { return inst; }

    private final Context ctx;
    private final Recognizer rec = new Recognizer();
    private final Recognizer.Prev prev = new Recognizer.Prev();
    private volatile boolean running;
    private Thread worker;
    private volatile Templates tmpl;
    private Geo geo;

    /** 最近确认的盘面（FEN 棋盘部分）、该走的一方、我方上一手之前的盘面。 */
    String known;
    /**
     * Either 'w' or 'b', or 0 after the engine gave no move, which matches neither side, so step
     * does not call move while it holds.
     */
    char toMove;
    private String beforeOurs;
    private int ply;
    /** 看到对方落子 / 上次读盘的时刻（elapsedRealtime）。 */
    private long seenAt = -1, lastReadAt;
    /**
     * Written by the worker thread and read by pause on the UI thread, hence volatile.
     */
    private volatile String shown = "—";
    private volatile int shownColor = C_EVEN;

    private Play(Context ctx) { this.ctx = ctx; }

    public Templates tmplForProbe() { return tmpl; }

    public boolean isRunning() { return running; }

    @Override public void onToggle(boolean on) {
        if (on) start(); else pause();
    }

    public synchronized void start() {
        // A second start while running is ignored, so at most one worker loop runs at a time.
        if (running) return;
        running = true;
        Hud.get(ctx).setRunning(true);
        worker = new Thread(this::loop, "play");
        worker.start();
    }

    public synchronized void pause() {
        if (!running) return;
        running = false;
        // Interrupting wakes the worker from Thread.sleep or a frame wait; loop swallows the
        // InterruptedException and ends.
        if (worker != null) worker.interrupt();
        Hud.get(ctx).setRunning(false);
        Hud.get(ctx).setScore(shown, shownColor, "已暂停");
        GameLog.get(ctx).end("暂停托管");
        // With known cleared, the next accepted position either starts a new game (opening) or
        // counts as a mid-game takeover.
        known = null;
    }

    private void loop() {
        Diag.log("托管开始");
        // Zero makes the first step read a frame even if the board has not been marked dirty.
        lastReadAt = 0;
        try {
            while (running) step();
        } catch (InterruptedException ignored) {
        } catch (Throwable t) {
            GameLog.get(ctx).event("托管出错：" + t);
            status("出错：" + t);
        }
        Diag.log("托管结束");
    }

    /** 一轮：取帧 → 标定 / 模板 → 等盘面稳定 → 读盘 → 轮到我方就走一步。 */
    private void step() throws InterruptedException {
        CapService cap = CapService.I;
        // 上次读盘之后棋盘没动过，就不取帧、不重读
        if (cap != null && known != null && cap.boardDirtyAtMs <= lastReadAt) { Thread.sleep(60); return; }
        Img img = cap == null ? null : grab(cap);
        if (img == null) { status("屏幕采集没开"); Thread.sleep(1000); return; }
        // Calibration runs only while geo is null; once it succeeds, the same grid is reused on
        // later steps.
        if (geo == null && !calibrate(cap, img)) { Thread.sleep(1000); return; }
        if (tmpl == null) {
            StringBuilder sb = new StringBuilder();
            tmpl = rec.buildTemplates(img, geo, sb);
            Diag.log("模板自采：\n" + sb);
            if (tmpl == null) { status("等开局局面采模板"); Thread.sleep(1000); return; }
            GameLog.get(ctx).event("模板就绪 " + tmpl.size() + " 子");
        }
        long t0 = SystemClock.elapsedRealtime();
        // Two frames 150 ms apart must show no changed cell before reading, or the step returns
        // and tries again.
        Thread.sleep(150);
        Img again = grab(cap);
        if (again == null || Recognizer.diffCells(img, again, geo) > 0) return;   // 还在动
        // Set to t0, taken before the second grab, so any change during the read is dirtied after
        // lastReadAt and causes a re-read.
        lastReadAt = t0;
        Recognizer.Result r = rec.readIncremental(again, tmpl, geo, prev);
        // A full read is the fallback when the incremental read against prev gives no result; prev
        // is then refreshed for the next incremental read.
        if (r == null) r = rec.readPosition(again, tmpl, geo);
        Recognizer.fillPrev(prev, r, again);
        long readMs = SystemClock.elapsedRealtime() - t0;
        updateSide(r.board);
        // A position that does not fit also zeroes lastReadAt, so the board is re-read after 500
        // ms even if it has not been marked dirty again.
        if (!observe(r.fen)) { lastReadAt = 0; Thread.sleep(500); return; }
        if (toMove == ourSide) move(readMs);
        else status("等对方走棋");
    }

    /** 未锁定时按将帅位置定执子方：红帅在屏幕下方 → 我方红。 */
    static void updateSide(char[][] screenBoard) {
        Recognizer.updateOrientation(screenBoard);
        if (!locked) ourSide = Recognizer.flipRank ? 'b' : 'w';
    }

    /** 取一帧新画面的一致拷贝。 */
    private static Img grab(CapService cap) {
        // The frame id is taken before requesting, so waitNewFull waits for a frame newer than it;
        // after 2000 ms it gives null.
        long id = cap.fullFrameId;
        cap.requestFull();
        if (cap.waitNewFull(id, 2000) == null) return null;
        int[] px = cap.snapshot();
        return px == null ? null : new Img(cap.screenW, cap.screenH, px);
    }

    /** 标定（同 Probe）：按屏宽估尺度 → 找网格 → 按实测列距修正尺度，偏差超 5% 重标一次。 */
    private boolean calibrate(CapService cap, Img img) {
        double s0 = Scale.estimate(img.w);
        Scale.set(s0);
        Geo g = BoardDetect.detect(img);
        if (g == null) {
            status("找不到棋盘：" + BoardDetect.lastFail);
            Diag.log("标定失败：" + BoardDetect.lastFail);
            return false;
        }
        double s1 = Scale.byGx(g.gx);
        // For example s0 = 1.00 and s1 = 1.08 differ by more than 0.05, so detection reruns at
        // 1.08; if that fails, scale goes back to s0 and the first grid stays.
        if (Math.abs(s1 - s0) > 0.05 * s0) {
            Scale.set(s1);
            Geo g2 = BoardDetect.detect(img);
            if (g2 != null) g = g2; else Scale.set(s0);
        }
        geo = g;
        int pad = MarbleFind.ROI_PAD;
        // The capture region is the outer grid lines widened by ROI_PAD on every side.
        cap.setBoardRoi((int) g.cols[0] - pad, (int) g.rows[0] - pad, (int) g.cols[8] + pad, (int) g.rows[9] + pad);
        GameLog.get(ctx).event("标定 " + g);
        return true;
    }

    /**
     * 读到一个稳定盘面后更新轮次。开局 = 新一局、红先；对方该走而盘面变成对方走一步的结果 → 记 POS、轮到我方；
     * 我方刚走但盘面退回走之前 → 没点上，重走。
     *
     * @return false = 盘面接不上（多半读错了），这一轮不动
     */
    boolean observe(String fen) {
        if (fen == null) return false;
        GameLog log = GameLog.get(ctx);
        // Seeing the opening position whenever it differs from known starts a new game with red to
        // move, whatever ourSide is.
        if (fen.equals(Recognizer.OPENING_FEN) && !fen.equals(known)) {
            log.begin(ourSide, locked, DEPTH, BUDGET_MS);
            known = fen; toMove = 'w'; ply = 0; seenAt = -1;
            return true;
        }
        if (known == null) {   // 中途接管：当作轮到我方
            log.begin(ourSide, locked, DEPTH, BUDGET_MS);
            log.event("中途接管");
            known = fen; toMove = ourSide; ply = 0; seenAt = -1;
            return true;
        }
        // An unchanged board is accepted with nothing to record.
        if (fen.equals(known)) return true;
        // A change is only accepted while the opponent is to move; a change seen on our own turn
        // falls through to the mismatch below.
        if (toMove != ourSide) {
            String m = moveBetween(known, fen, toMove);
            if (m != null) {
                log.pos(known, m, fen);
                known = fen; toMove = ourSide; ply++;
                seenAt = SystemClock.elapsedRealtime();
                return true;
            }
            // The board matches the position before our last move, so the taps did not land; ply
            // is decremented to undo the increment in move.
            if (fen.equals(beforeOurs)) {
                log.event("落子没生效，重走");
                known = fen; toMove = ourSide; ply--;
                return true;
            }
        }
        Diag.log("盘面接不上：" + known + " → " + fen);
        return false;
    }

    /** 问引擎、点子、记一手。 */
    private void move(long readMs) throws InterruptedException {
        String fen = known;
        status("思考中");
        long t0 = SystemClock.elapsedRealtime();
        // The engine gets the board part plus the side to move and fixed remaining FEN fields.
        Uci.Search s = Engine.get(ctx).ask(fen + " " + toMove + " - - 0 1", DEPTH, BUDGET_MS,
                (cp, mate, depth, ms) -> { if (running) score(cp, mate, "思考中 d=" + depth); });
        long thinkMs = SystemClock.elapsedRealtime() - t0;
        // A pause during the search means no taps are made.
        if (!running) return;
        if (s == null) {
            GameLog log = GameLog.get(ctx);
            log.event("引擎没给出着法：" + Engine.get(ctx).lastError());
            log.end("引擎无着");
            status("对局结束");
            known = Recognizer.OPENING_FEN.equals(fen) ? null : fen;
            toMove = 0;
            return;
        }
        String m = s.best;
        // The move's letter gives the file and its digit the rank; geo turns each into a screen
        // pixel, for example "h2e2" gives two points.
        int x1 = geo.pxFile(m.charAt(0)), y1 = geo.pxRank(m.charAt(1));
        int x2 = geo.pxFile(m.charAt(2)), y2 = geo.pxRank(m.charAt(3));
        TapService tap = TapService.I;
        if (tap == null) { status("无障碍没开，点不了"); Thread.sleep(1000); return; }
        Hud hud = Hud.get(ctx);
        // When the HUD frame covers either tap point, it is moved away first, with 120 ms to
        // settle, and restored after the taps.
        boolean shifted = covers(hud.frame(), x1, y1) || covers(hud.frame(), x2, y2);
        if (shifted) { hud.shiftAway(); Thread.sleep(120); }
        tap.tap(x1, y1);
        // The pause between the two taps separates selecting the piece from tapping the target.
        Thread.sleep(150);
        tap.tap(x2, y2);
        // Time from seeing the opponent's move to our second tap; -1 when no opponent move has
        // been seen since the game was begun or taken over.
        long reactMs = seenAt < 0 ? -1 : SystemClock.elapsedRealtime() - seenAt;
        if (shifted) { Thread.sleep(200); hud.restorePos(); }
        // known becomes the expected position, and beforeOurs keeps the position before it;
        // observe compares the next read with both to detect a move that did not register.
        String after = Recognizer.applyMove(fen, m);
        ply++;
        GameLog.get(ctx).ply(ply, m, s.scoreText(), s.depth, thinkMs, reactMs, readMs,
                x1, y1, x2, y2, fen, after);
        beforeOurs = fen; known = after;
        toMove = ourSide == 'w' ? 'b' : 'w';
        score(s.cp, s.mate, "已走 " + m + " · 等对方");
    }

    /** 由前后两盘推出 mover 走的那一步（UCCI，行 0 在红方底线）；不是一步棋的差别返回 null。 */
    static String moveBetween(String before, String after, char mover) {
        // Exactly two squares must differ: one that held a mover's piece and is now empty, and one
        // that now holds the same piece. Moving 'N' from row 9 col 1 to row 7 col 2 gives "b0c2".
        char[][] a = Recognizer.parseFen(before), b = Recognizer.parseFen(after);
        if (a == null || b == null) return null;
        int fr = -1, fc = -1, tr = -1, tc = -1, changed = 0;
        for (int r = 0; r < 10; r++) for (int c = 0; c < 9; c++) {
            if (a[r][c] == b[r][c]) continue;
            changed++;
            if (b[r][c] == '.' && own(a[r][c], mover)) { fr = r; fc = c; }
            else if (own(b[r][c], mover)) { tr = r; tc = c; }
        }
        if (changed != 2 || fr < 0 || tr < 0 || a[fr][fc] != b[tr][tc]) return null;
        return "" + (char) ('a' + fc) + (9 - fr) + (char) ('a' + tc) + (9 - tr);
    }

    private static boolean own(char p, char side) {
        // Upper case is red ('w'), lower case is black.
        return p != '.' && (side == 'w') == Character.isUpperCase(p);
    }

    private static boolean covers(int[] f, int x, int y) {
        // f is {x, y, width, height}; a null frame covers nothing.
        return f != null && x >= f[0] && x < f[0] + f[2] && y >= f[1] && y < f[1] + f[3];
    }

    /** 我方得分（引擎分数是走子方视角，问棋时走子方就是我方）。 */
    private void score(int cp, int mate, String sub) {
        // cp 120 shows "+1.2" in C_AHEAD; cp -30 shows "-0.3" in C_EVEN because it lies within
        // ±50.
        shown = mate != 0 ? (mate > 0 ? "杀" : "被杀") + Math.abs(mate)
                : String.format(Locale.US, "%+.1f", cp / 100.0);
        shownColor = mate > 0 || cp > 50 ? C_AHEAD : mate < 0 || cp < -50 ? C_BEHIND : C_EVEN;
        status(sub);
    }

    /** 只换状态行，得分保持上次的；暂停后工作线程收尾时不再改。 */
    private void status(String s) {
        // After a pause, late updates from the finishing worker are dropped.
        if (running) Hud.get(ctx).setScore(shown, shownColor, s);
    }
}
