/*
 * The launcher screen, built in code like Hud. 开始 first sends the user to the system page for
 * whichever of the overlay permission and the accessibility service is missing, then asks for the
 * screen-capture consent and starts CapService with the HUD. It also stops capture, picks our side
 * for Play, and runs the diagnostic report and the log upload off the main thread.
 */
package com.zz.chessauto;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.Callable;

/** 主界面：开始 / 停止采集、选执子方、诊断报告、上传日志。 */
public class MainActivity extends Activity {

    /**
     * Request code for the screen-capture consent, so onActivityResult ignores the results of any
     * other activity.
     */
    private static final int REQ_CAPTURE = 1;
    private TextView tvState, tvOut;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels with the display density, so the margin looks the same across
        // screens; a density of 2.75 gives 44 px.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);

        tvState = new TextView(this);
        root.addView(tvState);
        root.addView(button("开始", this::startCapture));
        root.addView(button("停止", this::stopCapture));

        // 执子方：自动（看将帅位置）/ 锁定红 / 锁定黑
        RadioGroup side = new RadioGroup(this);
        side.setOrientation(LinearLayout.HORIZONTAL);
        String[] names = {"自动", "红", "黑"};
        // Char 0 picks automatic mode, because Play.setSide locks only on 'w' or 'b' and unlocks
        // for every other value.
        char[] sides = {0, 'w', 'b'};
        for (int i = 0; i < 3; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setText(names[i]);
            // Ids run 1, 2 and 3 for 自动, 红 and 黑, so the check call below can select a button by
            // these fixed numbers.
            rb.setId(i + 1);
            final char s = sides[i];
            rb.setOnClickListener(v -> Play.setSide(s));
            side.addView(rb);
        }
        // Shows the side setting Play already holds when the screen is rebuilt: locked red selects
        // id 2, locked black id 3, otherwise id 1 for 自动.
        side.check(Play.sideLocked() ? (Play.ourSide == 'w' ? 2 : 3) : 1);
        root.addView(side);

        root.addView(button("生成诊断报告", () -> background("正在生成诊断报告…", () -> Probe.report(getApplicationContext()))));
        root.addView(button("上传日志", () -> background("正在上传…", () -> Uploader.run(getApplicationContext()))));

        tvOut = new TextView(this);
        tvOut.setTextIsSelectable(true);
        root.addView(tvOut);
        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        setContentView(sv);
    }

    @Override protected void onResume() {
        super.onResume();
        // Refreshed in onResume because the user comes back here from the overlay, accessibility
        // and consent pages, and any of these states may have changed meanwhile.
        tvState.setText("采集 " + (CapService.I != null ? "运行中" : "未开")
                + " · 无障碍 " + (TapService.ready() ? "已开" : "未开")
                + " · 悬浮窗 " + (Settings.canDrawOverlays(this) ? "已允许" : "未允许"));
    }

    private Button button(String text, Runnable r) {
        Button bt = new Button(this);
        bt.setText(text);
        bt.setOnClickListener(v -> r.run());
        return bt;
    }

    /** 缺哪样权限就先送用户去对应的系统设置页，都齐了再申请录屏授权。 */
    private void startCapture() {
        // Only one missing permission is handled per press, overlay first and then accessibility,
        // each returning early, so the user presses 开始 again after granting it.
        if (!Settings.canDrawOverlays(this)) {
            toast("请允许象棋助手显示悬浮窗");
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        if (!TapService.ready()) {
            toast("请在无障碍设置里打开象棋助手");
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            return;
        }
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The consent result comes back in onActivityResult under REQ_CAPTURE.
        startActivityForResult(mpm.createScreenCaptureIntent(), REQ_CAPTURE);
    }

    @Override protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        if (req != REQ_CAPTURE) return;
        // Capture starts only when the user granted consent and the result carries data; the
        // result code and intent are handed on to CapService.start.
        if (code == RESULT_OK && data != null) {
            CapService.start(this, code, data, true);
            tvOut.setText("采集已开始，切到棋局画面后点悬浮窗的 ▶");
        } else {
            tvOut.setText("没有得到录屏授权");
        }
    }

    private void stopCapture() {
        // Play is paused before capture stops, which ends its game log and interrupts the worker
        // thread.
        Play p = Play.peek();
        if (p != null) p.pause();
        CapService.stopNow(this);
        Hud.get(this).hide();
        tvState.setText("采集已停止");
    }

    /** 耗时活在后台线程跑，结果回主线程显示。 */
    private void background(String wait, Callable<String> job) {
        tvOut.setText(wait);
        new Thread(() -> {
            String s;
            // Any Throwable becomes the shown text, so a failing job still replaces the waiting
            // message.
            try { s = job.call(); } catch (Throwable t) { s = "出错：" + t; }
            final String text = s;
            // Views are only touched on the UI thread; the toast gets just the first line of the
            // result, while tvOut shows all of it.
            runOnUiThread(() -> { tvOut.setText(text); toast(text.split("\n", 2)[0]); });
        }, "main-job").start();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
