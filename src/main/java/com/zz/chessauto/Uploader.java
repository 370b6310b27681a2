/*
 * Builds one JSON report from the app version, the device model, a timestamp, the recent tail of
 * the game log and its previous archive, and diagnostic text, then POSTs it. run is the single
 * entry point and always returns a status string instead of throwing. Trimming the log first finds
 * a cut point by comparing each line's leading [HH:MM:SS] stamp with the current time of day, and
 * only then caps the length. If the POST throws for any reason, the same payload is written as a
 * text file to the public Downloads folder, and its name or path is appended to the result.
 */
package com.zz.chessauto;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 上报器：把最近 WINDOW_MIN 分钟的棋谱日志、设备信息、内置诊断打包成JSON POST 到服务器，
 * 失败就导出到「下载」目录作为兜底。日志按"最后N分钟"切分，并有总长上限。
 */
public final class Uploader {

    private static final String TAG = "ChessPlay";

    public static final String URL   = System.getProperty("chessauto.upload.url", "https://upload.example/up"); // 上报地址可设置（系统属性），缺省即原地址
    public static final String TOKEN = "YOUR_UPLOAD_TOKEN";
    public static final int   WINDOW_MIN = 5;               // 上报最近多少分钟
    /**
     * The current-log tail keeps at most this many characters from its end, and the previous
     * archive gets half of it, so raw log text stays within about 600000 characters before JSON
     * escaping.
     */
    private static final int   MAX_CHARS = 400000;          // 兜底上限，防止上传过大

    private Uploader() {}

    /** 上传；返回结果文案（成功/失败/已导出） */
    public static String run(Context ctx) {
        String payload;
        // A packing failure ends the run here, and nothing is posted or exported because there is
        // no payload.
        try { payload = buildPayload(ctx); } catch (Throwable e) { Diag.log("打包失败：" + e); return "打包失败：" + e; }
        Diag.log("准备上报 " + payload.length() + " 字符");
        try {
            String id = post(URL, payload);
            Diag.log("上报成功 id=" + id);
            return "已上传 · 编号 " + id;
        } catch (Throwable e) {
            // String.valueOf turns a null message into the text "null", so building the result
            // string cannot fail.
            String err = String.valueOf(e.getMessage());
            Diag.log("上报失败：" + e);
            // The export reuses the exact payload that failed to send; a null return only drops
            // the export suffix from the message.
            String f = exportToDownloads(ctx, payload);
            return "上传失败（" + err + "）" + (f != null ? "；已导出到「下载」：" + f : "");
        }
    }

    // ==================== 打包 ====================

    private static String buildPayload(Context ctx) throws Exception {
        JSONObject o = new JSONObject();
        o.put("ver", verName(ctx));
        o.put("model", Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")");
        o.put("ts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        // 当前日志文件 + 上一份归档
        o.put("log", tailMinutes(ctx, WINDOW_MIN));
        // The archive gets only a character cap with no time window, and a missing archive yields
        // an empty string.
        o.put("log_prev", tailFile(ctx, "chess_games.1.log", MAX_CHARS / 2));
        o.put("diag", Diag.dump());                        // 内置诊断
        String probe;
        // Probe failures are caught on their own, so a broken report only replaces this one field
        // with an error text instead of failing the whole packing.
        try { probe = Probe.report(ctx); } catch (Throwable e) { probe = "(诊断报告取不到：" + e + ")"; }
        o.put("probe", probe);
        return o.toString();
    }

    private static String verName(Context ctx) {
        // Any throwable during the package lookup yields "?" instead of aborting the payload.
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Throwable e) { return "?"; }
    }

    /** 读棋谱日志全文，只上交最后 windowMin 分钟附近的部分（按行首时间戳切，跨日兼容），并限制总长。 */
    private static String tailMinutes(Context ctx, int windowMin) {
        final File f = new File(ctx.getExternalFilesDir(null), "chess_games.log");
        // A missing file returns an explanatory text instead of an empty string, so the receiver
        // can tell an absent log from an empty window.
        if (!f.isFile()) return "(没有棋谱日志文件：" + f.getAbsolutePath() + ")";
        String all;
        try { all = readAll(new FileInputStream(f)); }
        catch (Throwable e) { return "(读日志失败：" + e + ")"; }
        int start = cutIndex(all, windowMin);
        String s = all.substring(start);
        // Cutting from the front keeps the newest lines, so the kept text may start in the middle
        // of a line.
        if (s.length() > MAX_CHARS) s = s.substring(s.length() - MAX_CHARS);
        return s;
    }

    private static String tailFile(Context ctx, String name, int maxChars) {
        final File f = new File(ctx.getExternalFilesDir(null), name);
        if (!f.isFile()) return "";
        try {
            String s = readAll(new FileInputStream(f));
            return s.length() > maxChars ? s.substring(s.length() - maxChars) : s;
        } catch (Throwable e) { return "(读 " + name + " 失败：" + e + ")"; }
    }

    /** 返回切分起点：截掉比「现在 - windowMin 分钟」还早的行；后续全保留。 */
    private static int cutIndex(String all, int windowMin) {
        // Only the time of day in the default time zone is used, because the log stamps carry no
        // date.
        final Calendar cal = Calendar.getInstance();
        int nowSec = cal.get(Calendar.HOUR_OF_DAY) * 3600
                   + cal.get(Calendar.MINUTE) * 60
                   + cal.get(Calendar.SECOND);
        return cutIndex(all, windowMin, nowSec);
    }

    /** nowSec：当前一日内秒数；从窗口外最后一行（或其所在对局的开头）起保留。该函数纯、便于测试。 */
    static int cutIndex(String all, int windowMin, int nowSec) {
        // Every line is scanned, and later old lines overwrite lastKeep, so it ends at the start
        // of the last stamped line older than the window. Lines without a stamp never change it.
        final int winSec = windowMin * 60;
        int lastKeep = -1;
        int p = 0;
        for (;;) {
            int nl = all.indexOf('\n', p);
            if (nl < 0) nl = all.length();
            int ts = parseTs(all, p);
            if (ts >= 0) {
                // A stamp later than now counts as yesterday: at 00:02:00 (120 s), a line at
                // 23:58:00 (86280 s) gives -86160 + 86400 = 240 s, inside a 300 s window.
                int age = nowSec - ts; if (age < 0) age += 86400; // 跨过0点
                // At 12:10:00 with a 5-minute window, lines at 12:00, 12:04 and 12:06 have ages
                // 600, 360 and 240, so lastKeep becomes the 12:04 line, one line before the
                // window.
                if (age > winSec) lastKeep = p;
            }
            if (nl >= all.length()) break;
            p = nl + 1;
        }
        // If no line is older than the window, or no line has a stamp, the whole text is kept.
        if (lastKeep < 0) return 0;
        // This backs up to the nearest "===== GAME" header starting at or before that line, so the
        // upload begins at a game boundary whenever a header exists.
        int h = all.lastIndexOf("===== GAME", lastKeep);
        return h >= 0 ? h : lastKeep;
    }

    private static int parseTs(String s, int p) {
        // This needs the nine characters "[HH:MM:SS" at p, and the closing bracket is not checked.
        // The digits are not range-checked, so [99:99:99] parses to 99*3600 + 99*60 + 99.
        if (p + 9 > s.length()) return -1;
        if (s.charAt(p) != '[' || s.charAt(p + 3) != ':' || s.charAt(p + 6) != ':') return -1;
        int h1 = d(s.charAt(p + 1)), h2 = d(s.charAt(p + 2));
        int m1 = d(s.charAt(p + 4)), m2 = d(s.charAt(p + 5));
        int s1 = d(s.charAt(p + 7)), s2 = d(s.charAt(p + 8));
        if (h1 < 0 || h2 < 0 || m1 < 0 || m2 < 0 || s1 < 0 || s2 < 0) return -1;
        return (h1 * 10 + h2) * 3600 + (m1 * 10 + m2) * 60 + (s1 * 10 + s2);
    }

    private static int d(char c) { return (c >= '0' && c <= '9') ? (c - '0') : -1; }

    /**
     * The stream is closed in finally, even when a read fails. The bytes are decoded as UTF-8 only
     * after all of them are read, so a multibyte character split across buffers stays intact.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(65536);
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally { try { in.close(); } catch (Exception ignore) {} }
    }

    // ==================== POST ====================

    private static String post(String url, String body) throws Exception {
        // The token is appended as query parameter k, joined with & when the URL already has a
        // query.
        String full = url + (url.contains("?") ? "&" : "?") + "k=" + TOKEN;
        HttpURLConnection c = (HttpURLConnection) new URL(full).openConnection();
        try {
            c.setRequestMethod("POST");
            c.setConnectTimeout(8000);
            c.setReadTimeout(25000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends a Content-Length header and keeps the connection from
            // buffering the whole body.
            c.setFixedLengthStreamingMode(data.length);
            OutputStream os = c.getOutputStream();
            os.write(data); os.flush(); os.close();
            int code = c.getResponseCode();
            // The error stream can be null for a non-2xx response, which leaves resp empty.
            InputStream in = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
            String resp = in == null ? "" : readAll(in);
            // A non-2xx status throws with the code and body, which run turns into the failure
            // message and then the export.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " " + resp.trim());
            try {
                JSONObject j = new JSONObject(resp);
                // A 2xx reply with ok true returns its id, or "?" when it has none. Any other 2xx
                // body, including non-JSON, still counts as delivered.
                if (j.optBoolean("ok")) return j.optString("id", "?");
            } catch (Exception ignore) {}
            return "(已送达)";
        } finally { c.disconnect(); }
    }

    // ==================== 失败兜底：导出到「下载」 ====================

    private static String exportToDownloads(Context ctx, String payload) {
        String name = "chessauto_log_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".txt";
        try {
            // On API 29 and later the file goes through the MediaStore Downloads collection
            // without a file path, and only the display name is returned. Older versions write
            // straight into the public Downloads directory and return the absolute path.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                Uri u = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (u == null) return null;
                // A failed write closes the stream and removes the half-written entry.
                try (OutputStream os = ctx.getContentResolver().openOutputStream(u)) {
                    if (os == null) return null;
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                } catch (IOException e) { ctx.getContentResolver().delete(u, null, null); throw e; }
                return name;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists() && !dir.mkdirs()) return null;
                File f = new File(dir, name);
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(payload.getBytes(StandardCharsets.UTF_8));
                    fos.flush();
                }
                return f.getAbsolutePath();
            }
        } catch (Throwable t) {
            Log.w(TAG, "导出到下载目录失败", t);
            return null;
        }
    }
}
