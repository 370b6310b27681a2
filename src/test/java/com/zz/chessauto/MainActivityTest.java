/*
 * Exercises MainActivity by finding buttons through their visible text and clicking them. Start
 * checks overlay permission, then the accessibility service, then asks for capture consent; a
 * granted result starts CapService with that data. The side buttons drive Play's side lock, and
 * the diagnostic report is built off the main thread and polled for until it appears.
 */
package com.zz.chessauto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** 主界面：开始要先补齐悬浮窗与无障碍，再要录屏授权；停止、执子方、诊断报告。 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets a freshly set-up
     * activity.
     */
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Clears the static service reference and the side lock, which would otherwise leak into other
     * tests.
     */
    @After public void reset() { TapService.I = null; Play.setSide((char) 0); }

    /**
     * Depth-first search for the first TextView whose text matches exactly; returns null if none
     * does.
     */
    View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Throws NullPointerException if no view carries the text, which fails the test at that step.
     */
    void tap(String text) { find(a.getWindow().getDecorView(), text).performClick(); }

    @Test public void startAsksForWhatIsMissingThenForCaptureConsent() {
        assertEquals("象棋助手", a.getString(a.getApplicationInfo().labelRes));
        // With overlay permission missing, start must open the overlay settings first.
        ShadowSettings.setCanDrawOverlays(false);
        tap("开始");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        tap("开始");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // A running TapService instance stands for the enabled accessibility service, so the next
        // start goes on to capture consent.
        TapService.I = Robolectric.setupService(TapService.class);
        tap("开始");
        Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertNotNull(consent);
        shadowOf(a).receiveResult(consent, Activity.RESULT_OK, new Intent("grant"));
        Intent svc = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(CapService.class.getName(), svc.getComponent().getClassName());
        // The service is asked to show the HUD and receives the consent result intent as "data".
        assertTrue(svc.getBooleanExtra("hud", false));
        assertEquals("grant", ((Intent) svc.getParcelableExtra("data")).getAction());
        tap("停止");
        assertEquals("com.zz.chessauto.STOP", shadowOf(a.getApplication()).getNextStartedService().getAction());
    }

    @Test public void sideChoiceReachesPlay() {
        tap("黑");
        // Choosing a colour locks the side; 自动 unlocks it again.
        assertTrue(Play.sideLocked());
        assertEquals('b', Play.ourSide);
        tap("自动");
        assertFalse(Play.sideLocked());
    }

    @Test public void reportRunsOffTheMainThreadAndShows() throws Exception {
        tap("生成诊断报告");
        // Up to 300 polls of 100 ms each, about 30 seconds.
        for (int i = 0; i < 300; i++) {
            // Runs what the background thread posted to the main thread, so the report text
            // reaches the views.
            ShadowLooper.idleMainLooper();
            String all = texts(a.getWindow().getDecorView());
            // No capture was started in this test, so the conclusion must say screen capture is
            // off.
            if (all.contains("【结论】")) { assertTrue(all, all.contains("屏幕采集没开")); return; }
            Thread.sleep(100);
        }
        fail("诊断报告没出来");
    }

    String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
