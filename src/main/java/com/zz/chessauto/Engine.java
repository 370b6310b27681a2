package com.zz.chessauto;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Pikafish 引擎的常驻进程封装：准备权重、起进程、UCI 握手、问棋。
 *
 * <h3>权重找哪儿</h3>
 * <ol>
 *   <li>{@code filesDir/pikafish.nnue} —— 已通过校验且长度与 assets 里那份一致时直接用。</li>
 *   <li>{@code applicationInfo.nativeLibraryDir/libpikafishnnue.so}。</li>
 *   <li>都不行才从 assets 解压到 filesDir，解完再校验一次。</li>
 * </ol>
 */
public final class Engine {

    static final String TAG = "ChessEngine";

    /** 引擎二进制在 nativeLibraryDir 里的文件名。*/
    public static final String BIN_NAME = "libpikafish.so";
    /** 权重 asset 名。*/
    public static final String NNUE_ASSET = "pikafish.nnue";
    /** 把权重放进 filesDir 时的文件名。*/
    public static final String NNUE_LOCAL = "pikafish.nnue";
    /** 权重在 nativeLibraryDir 里的文件名。*/
    public static final String NNUE_NAME = "libpikafishnnue.so";

    /** 棋盘初始局面 FEN。*/
    static final String START_FEN = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w - - 0 1";

    /** 本引擎认的权重文件头 8 字节（版本哈希），用于校验权重文件对不对路。*/
    static final byte[] NET_HASH = {0x20, 0x2f, (byte) 0xf3, 0x7a, 0x4a, (byte) 0xd3, 0x24, 0x6e};

    /** 权重头 8 字节的小写十六进制——日志 / 界面诊断用。*/
    static String netHashText() {
        StringBuilder hex = new StringBuilder();
        for (byte b : NET_HASH) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static Engine inst;

    /** 本进程内常驻一个实例。*/
    public static synchronized Engine get(Context context) {
        if (inst == null) inst = new Engine(context.getApplicationContext());
        return inst;
    }

    /** 只取不建。*/
    public static synchronized Engine peek() { return inst; }

    private final Context ctx;

    /** 最近一次起引擎所费毫秒。*/
    public volatile long startCostMs;

    public volatile int threads = 4;
    public volatile int hashMb = 64;

    private Engine(Context ctx) {
        this.ctx = ctx;
    }

    // ====== 进程态 ======

    private Process proc;
    private OutputStream stdin;
    private Thread pump;
    /** 引擎输出的读环。*/
    private final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<>();
    /** 最近 40 行输出，诊断用。*/
    private final ArrayList<String> tail = new ArrayList<>();
    private volatile boolean up;

    /** 选用的权重路径（已校验可读）；为 null 即未通过自检。*/
    private volatile File netFile;
    /** 权重来源说明——日志 / 诊断界面看这一条。*/
    private volatile String netNote = "";

    private volatile String lastError = "";
    private volatile String idLine = "";
    /** 引擎输出里最近一条含 NNUE 的行。*/
    private volatile String nnueLine = "";
    /** 引擎拒绝权重时输出的那一行。*/
    private volatile String netError = "";

    public boolean alive() { return up; }

    public String lastError() { return lastError; }

    public String idLine() { return idLine; }

    public String nnueLine() { return nnueLine; }

    public String netError() { return netError; }

    public String netNote() { return netNote; }

    public String netPath() {
        return netFile == null ? "(未准备)" : netFile.getAbsolutePath();
    }

    public String binPath() {
        return new File(ctx.getApplicationInfo().nativeLibraryDir, BIN_NAME).getAbsolutePath();
    }

    /**
     * 取权重：filesDir → nativeLibraryDir → 从 assets 解压，第一条通过校验的即用。
     *
     * @return 权重路径；都不可用时为 null，原因在 {@link #lastError()}
     */
    public synchronized String prepareNet() {
        File dest = new File(ctx.getFilesDir(), NNUE_LOCAL);

        long assetLen = assetLen();
        if (looksLikeNet(dest) && (assetLen <= 0 || dest.length() == assetLen)) {
            netFile = dest;
            netNote = "filesDir 已备（长度与资产一致）";
            return netPath();
        }

        File libNet = new File(ctx.getApplicationInfo().nativeLibraryDir, NNUE_NAME);
        String libReject = netRejectReason(libNet);
        if (libReject.length() == 0) {
            netFile = libNet;
            netNote = "nativeLibraryDir";
            return netPath();
        }

        // 先写到 .part，再改名（改名失败就复制）成正式文件
        try (InputStream in = ctx.getAssets().open(NNUE_ASSET)) {
            File part = new File(ctx.getFilesDir(), NNUE_LOCAL + ".part");
            try (FileOutputStream o = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
                o.flush();
            }
            if (!part.renameTo(dest)) {
                try (FileInputStream i = new FileInputStream(part); FileOutputStream o = new FileOutputStream(dest)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = i.read(buf)) > 0) o.write(buf, 0, n);
                }
                part.delete();
            }
        } catch (Throwable t) {
            lastError = "从 assets 解权重失败：" + t + "（资产里没有 " + NNUE_ASSET + "？）" +
                    "｜jniLibs 那份被拒原因：" + (libReject.length() == 0 ? "无" : libReject);
            Log.e(TAG, lastError);
            return null;
        }
        // 解完重验一次
        String reason = netRejectReason(dest);
        if (reason.length() != 0) {
            lastError = "权重不可用：" + dest.getAbsolutePath() + " —— " + reason;
            Log.e(TAG, lastError);
            return null;
        }
        netFile = dest;
        netNote = "从资产解出 " + (dest.length() >> 20) + "MB";
        return netPath();
    }

    /** 能不能当权重用。*/
    static boolean looksLikeNet(File f) {
        return netRejectReason(f).length() == 0;
    }

    /**
     * 能不能当权重——返回空串即通过，否则返回被拒原因。
     *
     * @return 空串 = 通过；否则为原因
     */
    static String netRejectReason(File f) {
        if (f == null || !f.isFile()) return "文件不存在";
        long len = f.length();
        if (len < (1L << 20)) return "太小，只有 " + len + " 字节";
        if (len > (400L << 20)) return "太大，" + (len >> 20) + "MB";
        byte[] head = new byte[8];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            raf.readFully(head);
        } catch (Throwable t) {
            return "读不到头部：" + t;
        }
        // 按文件头魔数辨认常见的错误文件
        int h0 = head[0] & 0xff, h1 = head[1] & 0xff, h2 = head[2] & 0xff, h3 = head[3] & 0xff;
        if (h0 == 0x28 && h1 == 0xb5 && h2 == 0x2f && h3 == 0xfd)
            return "是 zstd 压缩流，必须先解压";
        if (h0 == 0x1f && h1 == 0x8b)
            return "是 gzip 压缩流，必须先解压";
        if (h0 == 0x7f && h1 == 0x45 && h2 == 0x4c && h3 == 0x46)
            return "是可执行文件，不是权重";
        // zip 签名 "PK\x03\x04"：第一条是 .nnue 就放行
        if (h0 == 0x50 && h1 == 0x4b && h2 == 0x03 && h3 == 0x04) {
            String entry = zipFirstEntryName(f);
            if (entry == null) return "是 zip 但读不出内部条目名（文件损坏？）";
            if (!entry.toLowerCase().endsWith(".nnue"))
                return "是 zip，但里面第一条是「" + entry + "」，不是 .nnue";
            return "";
        }
        StringBuilder got = new StringBuilder(16);
        boolean match = true;
        for (int i = 0; i < NET_HASH.length; i++) {
            got.append(String.format("%02x", head[i] & 0xff));
            if (head[i] != NET_HASH[i]) match = false;
        }
        if (!match) return "版本哈希不符（头 8 字节 " + got + "，本引擎要 " + netHashText() +
                "）—— 别的版本/别的引擎的权重";
        return "";
    }

    /** ZIP 里第一条 entry 的名字；读不出为 null。*/
    static String zipFirstEntryName(File f) {
        try (ZipFile z = new ZipFile(f)) {
            Enumeration<? extends ZipEntry> it = z.entries();
            return it.hasMoreElements() ? it.nextElement().getName() : null;
        } catch (Throwable t) { return null; }
    }

    /** assets 里权重的长度；取不到为 -1。*/
    private long assetLen() {
        try (AssetFileDescriptor fd = ctx.getAssets().openFd(NNUE_ASSET)) {
            return fd.getLength();
        } catch (Throwable t) { return -1; }
    }

    /**
     * 起进程 + 灌权重。幂等——活着的直接过。
     *
     * @return 能不能问棋
     */
    public synchronized boolean start() {
        if (up && proc != null && proc.isAlive()) return true;
        teardown();                                        // 半死状态清理干净再来
        lastError = "";

        File libDir = new File(ctx.getApplicationInfo().nativeLibraryDir);
        File bin = new File(libDir, BIN_NAME);
        if (!bin.isFile()) {
            lastError = "找不到引擎二进制: " + bin.getAbsolutePath() + "（是不是没打 extractNativeLibs？）";
            Log.e(TAG, lastError);
            return false;
        }
        if (netFile == null || !netFile.isFile()) {
            if (prepareNet() == null) return false;
        }
        String net = netFile.getAbsolutePath();

        netError = "";
        final long t0 = SystemClock.elapsedRealtime();
        try {
            proc = spawn(bin, libDir);
        } catch (Throwable t) {
            lastError = "起引擎进程失败: " + t;
            Log.e(TAG, lastError, t);
            return false;
        }
        up = true;
        startPump();

        send("uci");
        String uciOk = awaitPrefix("uciok", 12_000);
        if (uciOk == null) {
            lastError = "UCI 握手超时。" + tailText();
            Log.e(TAG, lastError);
            teardown();
            return false;
        }
        idLine = findInTail("id name ");
        if (idLine.length() == 0) idLine = uciOk;

        send("setoption name Threads value " + threads);
        send("setoption name Hash value " + hashMb);
        send("setoption name EvalFile value " + net);
        // isready 时引擎才真去加载权重
        send("isready");
        String ready = awaitPrefix("readyok", 90_000);
        if (ready == null) {
            lastError = "引擎未就绪。" + (netError.length() > 0 ? "权重加载被引擎拒绝：" + netError + " " : "") + tailText();
            Log.e(TAG, lastError);
            teardown();
            return false;
        }
        if (netError.length() > 0) {
            lastError = "权重被引擎拒绝：" + netError + "  " + tailText();
            Log.e(TAG, lastError);
            teardown();
            return false;
        }
        startCostMs = SystemClock.elapsedRealtime() - t0;
        Log.i(TAG, "引擎就绪 " + startCostMs + "ms  threads=" + threads + " hash=" + hashMb +
                "  bin=" + bin.getAbsolutePath() + "  net=" + net + "(" + netNote + ")");
        return true;
    }

    /** 直接 exec，失败就经 /system/bin/linker64 起。*/
    private Process spawn(File bin, File libDir) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(bin.getAbsolutePath());
        pb.directory(libDir);
        pb.redirectErrorStream(true);
        try {
            return pb.start();
        } catch (IOException direct) {
            Log.w(TAG, "直接 exec 失败（" + direct.getMessage() + "），改走 linker64");
        }
        pb = new ProcessBuilder("/system/bin/linker64", bin.getAbsolutePath());
        pb.directory(libDir);
        pb.redirectErrorStream(true);
        return pb.start();
    }

    private void startPump() {
        final InputStream stdout = proc.getInputStream();
        pump = new Thread(new Runnable() {
            @Override public void run() {
                BufferedReader r = new BufferedReader(new InputStreamReader(stdout), 65536);
                try {
                    String ln;
                    while ((ln = r.readLine()) != null) {
                        if (ln.indexOf("NNUE") >= 0) nnueLine = ln;
                        // 引擎拒绝权重时的输出
                        if (ln.indexOf("not loaded successfully") >= 0
                                || ln.indexOf("terminated now") >= 0
                                || ln.indexOf("Network evaluation parameters") >= 0) {
                            netError = ln;
                        }
                        synchronized (tail) {
                            tail.add(ln);
                            if (tail.size() > 40) tail.remove(0);
                        }
                        out.offer(ln);
                    }
                } catch (Throwable ignored) {
                }
                out.offer(POISON);   // 输出流结束
            }
        }, "eng-out");
        pump.setDaemon(true);
        pump.start();
    }

    private static final String POISON = "\u0001EOF";

    /** 关掉引擎进程：先发 quit，稍等再销毁。*/
    public synchronized void shutdown() {
        if (proc == null) { teardown(); return; }
        send("quit");
        try { Thread.sleep(150); } catch (InterruptedException ignored) {}
        teardown();
    }

    private synchronized void teardown() {
        up = false;
        try { if (stdin != null) stdin.close(); } catch (Throwable ignored) {}
        stdin = null;
        try { if (proc != null) proc.destroy(); } catch (Throwable ignored) {}
        proc = null;
        out.clear();
        synchronized (tail) { tail.clear(); }
    }

    /** 搜索进度回调。*/
    public interface Progress {
        /**
         * 每解析到一条 info 行调用一次。
         *
         * @param elapsedMs 自 go 起的毫秒数
         */
        void onInfo(int cp, int mate, int depth, long elapsedMs);
    }

    /** 单主变问棋，见 {@link #askMulti}。*/
    public synchronized Uci.Search ask(String fen, int depth, long limitMs, Progress prog) {
        return askMulti(fen, depth, limitMs, 1, prog);
    }

    /**
     * 问棋：{@code go depth N}，到 limitMs 还没出 bestmove 就发 stop，再多等 2.5 秒。
     *
     * @param fen     局面 FEN
     * @param depth   {@code go depth N} 的 N
     * @param limitMs 到时发 stop
     * @param multiPv MultiPV 条数，小于 1 按 1
     * @param prog    进度回调，可为 null
     * @return 搜索结果；没给出着法为 null，原因在 {@link #lastError()}
     */
    public synchronized Uci.Search askMulti(String fen, int depth, long limitMs, int multiPv, Progress prog) {
        Uci.Search s = new Uci.Search();
        s.fen = fen;
        if (!start()) return null;
        drain();                              // 丢掉上一轮残留的输出
        send("setoption name MultiPV value " + (multiPv < 1 ? 1 : multiPv));
        send("isready");
        long t0 = SystemClock.elapsedRealtime();
        while (SystemClock.elapsedRealtime() - t0 < 1200) {
            String ok = take(150);
            if (ok != null && ok.startsWith("readyok")) break;
        }
        send("position fen " + fen);
        send("go depth " + depth);

        long start = SystemClock.elapsedRealtime();
        boolean stopped = false;
        while (true) {
            long now = SystemClock.elapsedRealtime() - start;
            if (!stopped && now >= limitMs) { send("stop"); stopped = true; }
            if (now >= limitMs + 2500) break;
            String ln = take(stopped ? 2000 : Math.max(1, limitMs - now));
            if (ln == null) { if (stopped) break; continue; }
            if (POISON.equals(ln)) break;         // 引擎进程的输出已结束
            if (ln.startsWith("info")) {
                if (Uci.parseInfo(ln, s) && prog != null)
                    prog.onInfo(s.cp, s.mate, s.depth, SystemClock.elapsedRealtime() - start);
            } else if (ln.startsWith("bestmove")) {
                Uci.parseBest(ln, s);
                break;
            }
        }
        s.ms = SystemClock.elapsedRealtime() - start;
        if (s.best == null && s.pv != null && s.pv.length > 0
                && s.pv[0].length() >= 4) {
            s.best = s.pv[0];
        }
        if (!s.ok()) {
            lastError = "引擎没给出着法 fen=" + fen + "。" + tailText();
            Log.w(TAG, lastError);
            return null;
        }
        return s;
    }

    public synchronized boolean ping() {
        return start();
    }

    /** 自检：二进制、权重、启动、一次初始局面搜索，过程写进 sb。*/
    public synchronized boolean selfTest(StringBuilder sb) {
        File bin = new File(ctx.getApplicationInfo().nativeLibraryDir, BIN_NAME);
        sb.append("  二进制 ");
        sb.append(bin.isFile() ? (bin.length() >> 10) + "KB  " + bin.getAbsolutePath()
                : "★找不到 " + bin.getAbsolutePath());
        sb.append('\n');
        String net = prepareNet();
        if (net == null) {
            sb.append("  ★权重不可用：");
            sb.append(lastError);
            sb.append('\n');
            return false;
        }
        sb.append("  权重 ");
        sb.append(netFile.length() >> 20);
        sb.append("MB  来源 ");
        sb.append(netNote);
        sb.append('\n');
        sb.append("  权重路径 ");
        sb.append(net);
        sb.append('\n');
        if (!start()) {
            sb.append("  ★引擎启动失败：");
            sb.append(lastError);
            sb.append('\n');
            return false;
        }
        sb.append("  id ");
        sb.append(idLine);
        sb.append('\n');
        sb.append("  启动耗时 ");
        sb.append(startCostMs);
        sb.append("ms\u3000线程 ");
        sb.append(threads);
        sb.append("\u3000Hash ");
        sb.append(hashMb);
        sb.append("MB\n");
        sb.append("  NNUE 行 ");
        sb.append(nnueLine.length() == 0 ? "（没见到）" : nnueLine);
        sb.append('\n');
        if (netError.length() > 0) {
            sb.append("  ★引擎拒绝权重：");
            sb.append(netError);
            sb.append('\n');
            return false;
        }
        Uci.Search s = ask(START_FEN, 10, 4000L, null);
        if (s == null) {
            sb.append("  ★搜索没给出着法：");
            sb.append(lastError);
            sb.append('\n');
            return false;
        }
        sb.append("  自检搜索 depth=");
        sb.append(s.depth);
        sb.append("  score=");
        sb.append(s.scoreText());
        sb.append("  nodes=");
        sb.append(s.nodes);
        sb.append("  nps=");
        sb.append(s.nps);
        sb.append("  best=");
        sb.append(s.best);
        sb.append("  ");
        sb.append(s.ms);
        sb.append("ms\n");
        if (s.depth > 0 && s.nodes != 0L) {
            sb.append("  判定：引擎可用（这一手 ");
            sb.append(s.best);
            sb.append(" 是它按当前权重算出来的）\n");
            return true;
        }
        sb.append("  ★零行 info / 零节点 —— 引擎拿着没加载成功的权重在走。\n");
        sb.append("    这种状态下它给出的着法看着合法、其实等于白送（真机实测 a0a1）。\n");
        return false;
    }

    /** 一行诊断文本：权重、拒绝原因、NNUE 行、最近输出。*/
    public String diag() {
        return "[权重] " + netPath() + "（" + netNote + "）"
                + (netError.length() > 0 ? "｜引擎拒绝：" + netError : "")
                + "｜[NNUE 行] "
                + (nnueLine.length() == 0 ? "(没见到 NNUE 载入行)" : nnueLine) + "  "
                + tailText();
    }

    private synchronized void send(String s) {
        try {
            if (stdin == null) stdin = proc.getOutputStream();
            stdin.write((s + "\n").getBytes("UTF-8"));
            stdin.flush();
        } catch (Throwable t) {
            Log.w(TAG, "写引擎失败: " + s + " -> " + t);
            up = false;
        }
    }

    private void drain() {
        while (out.poll() != null) {}
    }

    private String take(long timeoutMs) {
        try {
            return out.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /** 等到以 prefix 开头的一行；超时或输出结束为 null。*/
    private String awaitPrefix(String prefix, long timeoutMs) {
        long t0 = SystemClock.elapsedRealtime();
        while (true) {
            long left = timeoutMs - (SystemClock.elapsedRealtime() - t0);
            if (left <= 0) return null;
            String ln = take(left);
            if (ln == null || POISON.equals(ln)) return null;
            if (ln.startsWith(prefix)) return ln;
        }
    }

    /** 最近 6 行输出。*/
    private String tailText() {
        StringBuilder sb = new StringBuilder("最近输出: ");
        synchronized (tail) {
            int size = tail.size();
            for (int i = Math.max(0, size - 6); i < size; i++) {
                sb.append('[');
                sb.append(tail.get(i));
                sb.append(']');
            }
        }
        return sb.toString();
    }

    private String findInTail(String prefix) {
        synchronized (tail) {
            for (int i = 0; i < tail.size(); i++) {
                String ln = tail.get(i);
                if (ln.startsWith(prefix)) return ln;
            }
            return "";
        }
    }
}
