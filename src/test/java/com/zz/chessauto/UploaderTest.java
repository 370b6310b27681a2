/*
 * Runs Uploader against a local upload server started as a Python process, whose URL is passed in
 * through a system property. It checks the uploaded JSON fields and the trimmed log, then, once
 * the server is gone, the fallback export through DownloadsProvider. A second test checks cutIndex
 * on fixed text, including a game header and midnight.
 */
package com.zz.chessauto;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.DownloadsProvider;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    private static Process srv;
    private static File store;

    // 服务替身要在 Uploader 加载前起好：URL 在类加载时读系统属性
    @BeforeClass public static void startServer() throws Exception {
        store = tmp.newFolder("store");
        // Port 0 lets the OS pick a free port.
        srv = new ProcessBuilder("python3", "stubs/upload/upload_server.py", "--port", "0",
                "--dir", store.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(srv.getInputStream())).readLine();
        System.setProperty("chessauto.upload.url",
                "http://127.0.0.1:" + line.replaceAll(".*127\\.0\\.0\\.1:(\\d+).*", "$1") + "/up");
    }

    /**
     * Stops the server in case the test ended before destroying it.
     */
    @AfterClass public static void stopServer() { srv.destroy(); }

    /**
     * Matches the "[HH:mm:ss]" prefix that cutIndex reads from each log line.
     */
    private static String stamp(long ms) {
        return new SimpleDateFormat("[HH:mm:ss]", Locale.US).format(new Date(ms));
    }

    private static JSONObject read(File f) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    @Test public void uploadsThenExportsWhenServerIsGone() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        File dir = ctx.getExternalFilesDir(null);
        Files.write(new File(dir, "chess_games.log").toPath(), (stamp(now - 20 * 60000) + " 很早\n"
                + stamp(now - 10 * 60000) + " 稍早\n" + stamp(now) + " 最新一步\n").getBytes(StandardCharsets.UTF_8));
        // The rotated previous log is sent whole as log_prev.
        Files.write(new File(dir, "chess_games.1.log").toPath(), "上一份\n".getBytes(StandardCharsets.UTF_8));

        assertEquals("已上传 · 编号 1", Uploader.run(ctx));
        JSONObject o = read(new File(store, "1.json"));
        for (String k : new String[]{"ver", "model", "ts", "diag", "probe"}) assertTrue(k, o.has(k));
        String log = o.getString("log");
        assertTrue(log, log.contains("最新一步") && log.contains("稍早") && !log.contains("很早"));
        assertEquals("上一份\n", o.getString("log_prev"));

        srv.destroy();
        // Waits for the process to exit so the port is closed before the second run.
        srv.waitFor();
        File down = tmp.newFolder("down");
        DownloadsProvider.install(down);
        String r = Uploader.run(ctx);
        assertTrue(r, r.startsWith("上传失败"));
        // The exported file name follows the last full-width colon of the result.
        String name = r.substring(r.lastIndexOf('：') + 1);
        assertTrue(read(new File(down, name)).getString("log").contains("最新一步"));
    }

    @Test public void cutIndexKeepsLastOldLineBackToGameAndAcrossMidnight() {
        String s = "===== GAME 1\n[12:00:00] a\n===== GAME 2\n[12:03:00] b\n[12:04:00] c\n[12:07:00] d\n";
        // Taking 5 as minutes and now as 12:10:00, the cutoff is 12:05. The last line older than
        // that is c at 12:04, and the cut moves back to its game header.
        assertEquals(s.indexOf("===== GAME 2"), Uploader.cutIndex(s, 5, 12 * 3600 + 600));
        String m = "[23:50:00] x\n[23:56:00] y\n[23:58:00] z\n";
        // Now is 00:02:00, so 5 minutes back is 23:57 of the day before; the last older line is y
        // at 23:56.
        assertEquals(m.indexOf("[23:56"), Uploader.cutIndex(m, 5, 120));
    }
}
