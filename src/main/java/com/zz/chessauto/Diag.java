/*
 * Keeps the last 500 diagnostic lines in a fixed ring, each stamped with the time since class
 * load, overwriting the oldest. It formats them oldest first as one text block, and all access is
 * synchronized on the class.
 */
package com.zz.chessauto;

import java.util.Locale;

/*
 * 诊断环形缓冲：保存最近 500 条过程日志，以及各自相对进程启动的时间。
 */
public final class Diag {

    private static final int CAP = 500;
    private static final String[] lines = new String[CAP];
    private static final long[]   times = new long[CAP];
    /**
     * head is the next slot to write; n counts stored lines up to CAP.
     */
    private static int head = 0;
    private static int n = 0;
    private static final long startMs = android.os.SystemClock.elapsedRealtime();

    private Diag(){}

    public static synchronized void log(String s){
        if (s == null) return;
        lines[head] = s; times[head] = android.os.SystemClock.elapsedRealtime() - startMs;
        head = (head + 1) % CAP; if (n < CAP) n++;
    }

    public static synchronized int size(){ return n; }

    /** 返回整块文本，时间戳用进程启动以来的秒数。 */
    public static synchronized String dump(){
        if (n == 0) return "(\u6ca1\u6709\u8bca\u65ad\u8bb0\u5f55)";
        StringBuilder sb = new StringBuilder();
        sb.append("\u8fdb\u7a0b\u542f\u52a8\u4ee5\u6765 ").append(String.format(Locale.US, "%.2f", (android.os.SystemClock.elapsedRealtime() - startMs) / 1000.0))
                .append("s \u00b7 \u5171 ").append(n).append(" \u6761\n");
        // When the ring is full, the oldest entry sits at head. After 502 logs, head is 2, so
        // output starts at slot 2 and wraps around through slot 1.
        int start = n == CAP ? head : 0;
        for (int i = 0; i < n; i++){
            int ix = (start + i) % CAP;
            double ts = times[ix] / 1000.0;
            sb.append(String.format(Locale.US, "[%8.2fs] ", ts)).append(lines[ix]).append('\n');
        }
        return sb.toString();
    }
}
