/*
 * Drives the app end to end through PhoneHost, feeding a command script on stdin and capturing
 * stdout, then checks the printed screens and the game log GameLog writes. A second test starts
 * CapService twice and counts displays. A third hides and reshows the HUD and counts attached
 * windows. A @Before method clears the static singletons first, because they outlive the
 * Robolectric Application of earlier tests.
 */
package com.zz.chessauto;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import phone.PhoneHost;
import phone.Projection;

import static org.robolectric.Shadows.shadowOf;

/** 整条链在手机宿主里跑：开始 → 授权 → 悬浮窗 ▶ 托管红方，换黑方新局接着下，■ 暂停，棋谱记下两局。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Projection.Manager.class, Projection.Proj.class, Projection.Frame.class})
public class AppFlowTest {

    /** 单例活过了前面的测试、还拿着旧 Application：像新进程一样清掉。 */
    @Before public void freshProcess() {
        // Shuts down the engine held by the old singleton before its reference is dropped below.
        if (Engine.peek() != null) Engine.peek().shutdown();
        // Nulls the static "inst" field of each singleton by reflection, so the next get() builds
        // a fresh one against the current Application.
        for (Class<?> c : new Class<?>[]{Engine.class, Play.class, Hud.class, GameLog.class})
            ReflectionHelpers.setStaticField(c, "inst", null);
        // Resets the side choice, as the other tests' @After methods do, so a side locked
        // elsewhere does not carry into this flow.
        Play.setSide((char) 0);
    }

    @Test public void capturePlaysRedThenBlackAndPauses() throws Exception {
        // One command per line. 开始 is tapped three times, matching the three steps
        // MainActivityTest walks through before capture consent. The script then plays, switches
        // to a new game as black, and pauses with ■.
        String script = "tap 开始\ntap 开始\ntap 开始\nallow\nwait 1\nshow\ntap ▶ 开始\nwait 15\n"
                + "new black\nwait 18\ntap ■ 暂停\nwait 1\nshow\nquit\n";
        // The real stdout is kept so it can be restored in finally and used to echo the
        // transcript.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
        // Autoflush is on, so each line printed by the host lands in buf as it is written.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try { new PhoneHost().run(); } finally { System.setOut(old); }
        String out = buf.toString("UTF-8");
        // Prints the captured transcript to the real console so it appears in the test output.
        old.println(out);
        assertTrue("开始 → 允许 后悬浮窗出来", out.contains("── 悬浮窗 ──\n我方得分"));
        assertTrue("■ 之后已暂停", out.contains("已暂停\n[▶ 开始]"));
        assertFalse(out, out.contains("不合法"));
        String log = new String(Files.readAllBytes(GameLog.get(RuntimeEnvironment.getApplication()).file().toPath()), StandardCharsets.UTF_8);
        // Splitting on the game header gives one element before the first header plus one per
        // game, so a length of 3 means exactly two games.
        String[] games = log.split("===== GAME ");
        assertEquals(log, 3, games.length);
        // The first game must be red under automatic side choice and hold at least one POS line;
        // the second must be black and end with the pause reason.
        assertTrue(games[1], games[1].contains("ourSide 红(自动)") && games[1].contains(" POS "));
        assertTrue(games[2], games[2].contains("ourSide 黑(自动)") && games[2].contains("reason: 暂停托管"));
        for (int g = 1; g <= 2; g++) {
            int plies = 0;
            // A ply line is leading spaces, a number, then a move of file a–i and one-digit rank
            // twice (such as "h2e2"), then anything else.
            for (String l : games[g].split("\n")) if (l.matches(" +\\d+ [a-i]\\d[a-i]\\d .*")) plies++;
            assertTrue("每局都走了几手：" + games[g], plies >= 2);
        }
    }

    /** 采集中再授权一次：换上新投影，旧的虚拟屏放掉，旧投影的停止不把服务停掉。 */
    @Test public void secondStartReplacesTheRunningCapture() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, CapService.class).putExtra("code", Activity.RESULT_OK);
        ServiceController<CapService> c = Robolectric.buildService(CapService.class,
                new Intent(start).putExtra("data", new Intent("grant"))).create().startCommand(0, 1);
        // A second start on the same service with a different data intent and start id 2, while
        // the first capture is still running.
        c.withIntent(new Intent(start).putExtra("data", new Intent("grant2"))).startCommand(0, 2);
        CapService s = c.get();
        // Runs the work posted to the service handler h so the projection swap finishes before the
        // asserts.
        shadowOf(s.h.getLooper()).idle();
        // Two displays means the first virtual display was released when the second one was made.
        assertEquals("默认屏 + 一块虚拟屏", 2, app.getSystemService(DisplayManager.class).getDisplays().length);
        assertFalse(shadowOf(s).isStoppedBySelf());
        assertNotNull(s.mp);
        // Destroys the service so its capture is torn down before the next test.
        c.destroy();
    }

    /** 收起悬浮窗后紧接着再显示：只留一个悬浮窗，而且是单例的那个。 */
    @Test public void hideThenShowLeavesOneHud() {
        Application app = RuntimeEnvironment.getApplication();
        // Overlay permission is granted so show can attach its window.
        ShadowSettings.setCanDrawOverlays(true);
        Hud.get(app).show();
        // Lets the posted window add run before hide is called.
        ShadowLooper.idleMainLooper();
        Hud.get(app).hide();
        // Show comes right after hide with no idle between, so both pending operations run
        // together in the next idle.
        Hud.get(app).show();
        ShadowLooper.idleMainLooper();
        assertTrue(Hud.alive());
        // The shadow window manager lists every attached view, so a size of 1 means no duplicate
        // HUD remains.
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().size());
    }
}
