/*
 * Appends a plain-text record of each game to one log file. begin closes any open game, rotates
 * the file if it has grown too large, numbers the new game by counting existing GAME lines, opens
 * an appending UTF-8 writer and writes the header block. ply, pos and event then append lines, and
 * end writes the closing line and drops the writer. Every writing method is synchronized on the
 * single instance, which also guards the shared date formatters. Any write failure records
 * lastError, closes the writer and turns later writes into no-ops until the next begin.
 */
package com.zz.chessauto;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 棋谱日志：把每一局的开档信息、逐手数据、局面与事件写到 app 目录下的文本文件
 * （外部 files 目录优先，取不到就用内部目录）。事件同时记一份到 {@link Diag}。
 *
 * <p>每手一行、定长列，机读 + 人读两用。文件位置见 {@link #file()}。
 */
public final class GameLog {

    private static final String TAG = "ChessPlay";

    /** 日志文件名。 */
    private static final String NAME = "chess_games.log";

    /**
     * Created lazily by get and never cleared.
     */
    private static GameLog inst;

    private final Context ctx;
    /** 事件 / 局面行的时间戳（"HH:mm:ss"）。 */
    private final SimpleDateFormat hms = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /** 列名表头，每局（GAME）开头写一次。 */
    private static final String HEADER =
            "#ply move   score     d  think react read  tap                    fen(before) -> fen(after)\n";

    /** 日志尺寸上限：开新局时超过就轮转为 chess_games.1.log，防文件无限涨。 */
    private static final long ROTATE_BYTES = 4 * 1024 * 1024;

    /** 当前局号（GAME #N）：文件里已有的局数 + 1，跨进程续增。 */
    private int gameNo;

    /** 当前对局的写入句柄；null=未开档。begin() 开、end() 关。 */
    private Writer writer;

    /** 最后一次写入错误描述（null=正常）。 */
    private volatile String lastError;

    public static synchronized GameLog get(Context ctx) {
        // The application context is kept so the singleton does not hold on to whichever Activity
        // or Service asked for it first.
        if (inst == null) inst = new GameLog(ctx.getApplicationContext());
        return inst;
    }

    private GameLog(Context ctx) { this.ctx = ctx; }

    /** 最近一次写入失败的错误描述，正常则 null。 */
    public String lastError() { return lastError; }

    // ────────────────── 文件位置 ──────────────────

    /** 日志文件路径（外部 files 优先，取不到回退到内部私有目录）。 */
    public File file() {
        File dir = null;
        // Any failure in the external-storage lookup is treated like a null directory.
        try { dir = ctx.getExternalFilesDir(null); } catch (Throwable ignored) {}
        if (dir == null) dir = ctx.getFilesDir();
        return new File(dir, NAME);
    }

    /** versionName（写头用，取不到记 "?"）。 */
    private String verName() {
        // Used only for the header line; any lookup failure gives "?" instead of aborting begin.
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Throwable ignored) { return "?"; }
    }

    // ────────────────── 对局开档 / 落子 / 收尾 ──────────────────

    /**
     * 一局开始：写分隔头 + 模式 + 表头行。
     *
     * @param ourSide 我方执子 'w' / 'b'
     * @param locked  true=执子方锁定；false=自动判定
     */
    public synchronized void begin(char ourSide, boolean locked, int depth, int budgetMs) {
        // 上一局没正常收尾就自动收尾，再开新档
        end("（上一局没有正常收尾）");
        // Because end runs first, a game left open gets its own END line before the new header,
        // and two writers are never open at once.
        File f = file();
        try {
            // 局间轮转：文件超过上限则把当前改名为 .1.log（覆盖上一份旧档），从空文件续写。
            if (f.length() > ROTATE_BYTES) {
                // After a successful rename f no longer exists, so countGames returns 0 and
                // numbering restarts at GAME 1 in the fresh file. If the rename fails, the old
                // file keeps growing and numbering continues.
                File old = new File(f.getParentFile(), "chess_games.1.log");
                if (old.exists() && !old.delete()) Log.w(TAG, "旧棋谱删不掉: " + old);
                if (!f.renameTo(old)) Log.w(TAG, "棋谱轮转失败: " + f);
            }
            gameNo = countGames(f) + 1;   // GAME #N 跨进程续增（countGames 数已存在的 GAME 行）
            // The true flag opens in append mode, so earlier games in the same file are kept.
            writer = new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8");
            writer.write("\n");   // 局间空行，便于肉眼区分
            writer.write("===== GAME " + gameNo + "  " + full.format(new Date()) + " =====\n");
            writer.write("ver " + verName() + "   pkg " + ctx.getPackageName() + "\n");
            writer.write("ourSide " + (ourSide == 'w' ? "红" : "黑") + (locked ? "(锁定)" : "(自动)")
                    + "  depth " + depth + "  budget " + budgetMs + "ms" + "\n");
            writer.write(HEADER);
            // Flushing right after the header, and after every later line, keeps the record
            // readable even if the process dies mid-game.
            writer.flush();
            lastError = null;
            Log.i(TAG, "棋谱开档 #" + gameNo + " → " + f);
        } catch (Throwable e) {
            lastError = String.valueOf(e);
            Log.w(TAG, "棋谱开档失败: " + e);
            // With writer null, ply, pos and event return at once until the next successful begin.
            if (writer != null) try { writer.close(); } catch (Throwable ignored) {}
            writer = null;
        }
    }

    /**
     * 记录一手。
     *
     * <p>列定宽：ply|move|score|d|think|react|read|tap ，再跟 fen(before) -> fen(after)。
     *
     * @param reactMs 负数记为 "-"
     */
    public synchronized void ply(int ply, String move, String score, int depth,
                                 long thinkMs, long reactMs, long readMs,
                                 int x1, int y1, int x2, int y2, String fenBefore, String fenAfter) {
        // Lines that arrive before begin, after end or after a failure are dropped without notice.
        if (writer == null) return;
        try {
            // Right-aligned columns get one extra trailing space and left-aligned ones are padded
            // to exactly their width. For example, ply 12 at width 4 gives "  12 " and move "h2e2"
            // at width 7 gives "h2e2" plus three spaces.
            writer.write(pad(String.valueOf(ply), 4, true)
                    + pad(move, 7, false)
                    + pad(score, 10, false)
                    + pad(String.valueOf(depth), 3, false)
                    + pad(String.valueOf(thinkMs), 6, true)
                    + pad(reactMs < 0 ? "-" : String.valueOf(reactMs), 6, true)
                    + pad(String.valueOf(readMs), 5, true)
                    + pad("(" + x1 + "," + y1 + ")>(" + x2 + "," + y2 + ")", 23, false)
                    + fenBefore + " -> " + fenAfter + "\n");
            writer.flush();
        } catch (Throwable e) { fail(e); }
    }

    /**
     * 记录一处局面：{@code [HH:mm:ss] POS fenBefore  move -> fenAfter}。
     */
    public synchronized void pos(String fenBefore, String move, String fenAfter) {
        if (writer == null) return;
        try {
            writer.write("[" + hms.format(new Date()) + "] POS "
                    + fenBefore + "  " + move + " -> " + fenAfter + "\n");
            writer.flush();
        } catch (Throwable e) { fail(e); }
    }

    /** 记录事件，带时间戳写进文件，同时记一份到 Diag。 */
    public synchronized void event(String msg) {
        // The Diag copy is made even when no game file is open.
        Diag.log("事件 " + msg);
        if (writer == null) return;
        try {
            writer.write("[" + hms.format(new Date()) + "] * " + msg + "\n");
            writer.flush();
        } catch (Throwable e) { fail(e); }
    }

    /**
     * 一局收尾。
     *
     * @param reason 结束原因
     */
    public synchronized void end(String reason) {
        if (writer == null) return;
        try {
            writer.write("===== END    " + full.format(new Date()) + "   reason: " + reason + " =====\n");
            writer.flush();
        } catch (Throwable e) {
            fail(e);
        } finally {
            // The finally block runs whether or not the END line was written, so end always leaves
            // writer null.
            try { writer.close(); } catch (Throwable ignored) {}
            writer = null;
        }
    }

    /**
     * Closing and nulling the writer here makes every later write a no-op until begin opens a new
     * one.
     */
    private void fail(Throwable e) {
        lastError = String.valueOf(e);
        Log.w(TAG, "棋谱写入失败: " + e);
        try { writer.close(); } catch (Throwable ignored) {}
        writer = null;
    }

    // ────────────────── 工具 ──────────────────

    // 完整日期时间（开档 / 收尾行用）
    private final SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * 数 {@code existing} 里已有的「===== GAME 」开头行数（=已记录的局数）。
     */
    private static int countGames(File existing) {
        // A missing file counts as zero games.
        if (!existing.isFile()) return 0;
        int n = 0;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(existing), "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) if (line.startsWith("===== GAME ")) n++;
        } catch (Throwable ignored) {
        } finally {
            try { if (br != null) br.close(); } catch (Throwable ignored) {}
        }
        // A read error ends the loop early, so n covers only the lines read before it.
        return n;
    }

    /** 定宽补齐：right=右对齐、左边补空格（末尾再加一个空格）；否则左对齐、右边补空格。超宽时加一个空格断词。 */
    private static String pad(String s, int w, boolean right) {
        // null becomes "-", the same marker used for a negative reactMs.
        if (s == null) s = "-";
        int n = w - s.length();
        // Example: pad("abcdefgh", 7, false) gives "abcdefgh " so the columns stay separated,
        // though no longer aligned.
        if (n <= 0) return s + ' ';
        StringBuilder b = new StringBuilder(w + 1);
        if (right) {
            for (int i = 0; i < n; i++) b.append(' ');
            b.append(s).append(' ');
        } else {
            b.append(s);
            for (int i = 0; i < n; i++) b.append(' ');
        }
        return b.toString();
    }
}
