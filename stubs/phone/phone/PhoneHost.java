/*
 * Stands in for the phone and its Android system, for running the app by hand:
 * `mvn -q -Pphone test` runs this one test in Robolectric, reading commands from standard input.
 * It opens MainActivity; starts CapService when the app starts it (with the app's intent) and
 * destroys it when it stops itself; turns the overlay permission and the accessibility service
 * (TapService bound, onServiceConnected) on when the app sends the user to their settings pages;
 * asks the person for the screen-capture consent and returns the answer to the activity; shows the
 * app's windows (MainActivity, the HUD) and Toasts as text; hands the taps TapService dispatches to
 * GameScreen; delivers install-session statuses to InstallReceiver. The main looper and
 * Robolectric's clock follow real time, so the app's threads, throttles and timeouts behave as on a
 * phone. Options: -Dphone.size=720x1600 (default 1080x2400), -Dphone.downloads=DIR (default
 * target/phone/Download); -Dchessauto.upload.url passes through to the app.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zz.chessauto.InstallReceiver;
import com.zz.chessauto.MainActivity;
import com.zz.chessauto.TapService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** 手机宿主：扮演系统与用户周围的一切，读标准输入的命令。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Projection.Manager.class, Projection.Proj.class, Projection.Frame.class})
public class PhoneHost {

    static final String HELP = "命令：show | tap 文字 | allow | deny | wait 秒 | new red | new black"
            + " | install 状态 [消息]（-1 待确认 0 成功 3 取消 其它失败）| quit";

    private Application app;
    private ActivityController<MainActivity> act;
    /** 在跑的服务，按类名。 */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private TapService tap;
    private GameScreen game;
    /** 等用户答复的录屏授权请求。 */
    private Intent consent;
    private int services, gestures, toastsSeen;
    private final List<Object[]> toasts = new ArrayList<>();
    private long realStart, clockStart;

    static void say(String s) { System.out.println(s); System.out.flush(); }

    @Test public void run() throws Exception {
        String[] wh = System.getProperty("phone.size", "1080x2400").split("x");
        int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
        // 都按 360dp 宽算密度：1080 → 480dpi，720 → 320dpi
        int dpi = Math.round(w * 160f / 360);
        RuntimeEnvironment.setQualifiers("w360dp-h" + Math.round(h * 160f / dpi) + "dp-" + dpi + "dpi");
        app = RuntimeEnvironment.getApplication();
        EngineInstall.install(app);
        DownloadsProvider.install(new File(System.getProperty("phone.downloads", "target/phone/Download")).getAbsoluteFile());
        ShadowSettings.setCanDrawOverlays(false);
        realStart = System.currentTimeMillis();
        clockStart = SystemClock.uptimeMillis();
        game = new GameScreen(w, h);
        game.newGame('w');
        act = Robolectric.buildActivity(MainActivity.class).setup();
        say("手机 " + w + "x" + h + " 开机，象棋助手已打开。" + HELP);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {}
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        try {
            for (;;) {
                String l = lines.poll();
                if (l == null) { pass(20); continue; }
                l = l.trim();
                if (l.isEmpty()) continue;
                if (System.console() == null) say("> " + l);   // 管道送来的命令回显一下，终端上已经看得见
                try {
                    if (!command(l)) break;
                } catch (NumberFormatException e) {
                    say(HELP);
                }
            }
        } finally {
            game.close();
            for (ServiceController<? extends Service> sc : running.values()) sc.destroy();
        }
    }

    /** 执行一条命令；quit 返回 false。 */
    private boolean command(String l) throws Exception {
        String[] a = l.split("\\s+", 2);
        String arg = a.length > 1 ? a[1] : "";
        switch (a[0]) {
            case "show": show(); break;
            case "tap": tapText(arg); break;
            case "allow": case "deny": answer(a[0].equals("allow")); break;
            case "wait": pass((long) (Double.parseDouble(arg) * 1000)); break;
            case "new": game.newGame(arg.equals("black") ? 'b' : 'w'); break;
            case "install": install(arg); break;
            case "quit": return false;
            default: say(HELP);
        }
        pass(0);
        return true;
    }

    /** 让真实时间走过 ms 毫秒：主线程消息、Robolectric 的钟、服务、界面和对局都跟着走。 */
    private void pass(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            long lag = (System.currentTimeMillis() - realStart) - (SystemClock.uptimeMillis() - clockStart);
            if (lag > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lag));
            else shadowOf(Looper.getMainLooper()).idle();
            system();
            game.tick();
            if (ms > 0) Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** 系统这一边：起停服务、打开页面、Toast、把派发的手势点到屏幕上。 */
    private void system() throws Exception {
        for (Intent it; (it = shadowOf(app).getNextStartedService()) != null; ) {
            say("系统：启动服务 " + it.getComponent().getShortClassName() + " " + it.getAction());
            String cls = it.getComponent().getClassName();
            ServiceController<? extends Service> sc = running.get(cls);
            if (sc == null) running.put(cls, sc = Robolectric.buildService(Class.forName(cls).asSubclass(Service.class), it).create());
            sc.withIntent(it).startCommand(0, ++services);
        }
        running.values().removeIf(sc -> {
            if (!shadowOf(sc.get()).isStoppedBySelf()) return false;
            sc.destroy();
            say("系统：服务 " + sc.get().getClass().getSimpleName() + " 已停止");
            return true;
        });
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toastsSeen < shown.size(); toastsSeen++) {
            Toast t = shown.get(toastsSeen);
            String s = ReflectionHelpers.getField(Shadow.extract(t), "text");
            toasts.add(new Object[]{s, System.currentTimeMillis() + (t.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000)});
            say("Toast：" + s);
        }
        for (Intent it; (it = shadowOf(app).getNextStartedActivity()) != null; ) opened(it);
        if (tap == null) return;
        List<ShadowAccessibilityService.GestureDispatch> g = ((ShadowAccessibilityService) Shadow.extract(tap)).getGesturesDispatched();
        for (; gestures < g.size(); gestures++) {
            // 点子的笔画只有起点：[比例, x, y, …]
            float[] p = g.get(gestures).description().getStroke(0).getPath().approximate(1f);
            say("系统：点击屏幕 (" + (int) p[1] + "," + (int) p[2] + ")");
            game.tap((int) p[1], (int) p[2]);
        }
    }

    /** app 打开了一个页面：设置页由“用户”当场打开开关再返回，录屏授权等人答复。 */
    private void opened(Intent it) {
        MediaProjectionManager mpm = app.getSystemService(MediaProjectionManager.class);
        if (it.filterEquals(mpm.createScreenCaptureIntent())) {
            act.pause();
            consent = it;
            say("系统：象棋助手想录制屏幕 —— 答 allow 或 deny");
            return;
        }
        String what = it.getAction();
        // Opening either settings page always ends with the permission on and the activity back in
        // front at once, unlike Android, where the user may leave the switch off, wander elsewhere
        // or come back much later.
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(what)) {
            ShadowSettings.setCanDrawOverlays(true);
            what = "悬浮窗设置页 → 用户打开了「显示在其他应用上层」，返回";
        } else if (Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(what)) {
            tap = Robolectric.buildService(TapService.class).create().bind().get();
            // Here onServiceConnected is called by reflection straight after binding, whereas on
            // Android the system calls it itself, and only once the user has enabled the service.
            ReflectionHelpers.callInstanceMethod(tap, "onServiceConnected");
            what = "无障碍设置页 → 用户打开了象棋助手，系统绑定 TapService，返回";
        } else {
            say("系统：打开页面 " + it);
            return;
        }
        say("系统：" + what);
        act.pause().stop().restart().start().resume();
    }

    private void answer(boolean allow) {
        if (consent == null) { say("没有等答复的录屏授权"); return; }
        Intent it = consent;
        consent = null;
        // The granted result carries a bare Intent with no extras. The Projection shadow accepts
        // any non-null data with RESULT_OK, whereas Android's getMediaProjection needs the data
        // returned by the system's own consent dialog.
        shadowOf(act.get()).receiveResult(it, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                allow ? new Intent("phone.MEDIA_PROJECTION_GRANT") : null);
        act.resume();
    }

    /** 系统的安装器把会话状态发给 app 在清单里登记的 InstallReceiver。 */
    private void install(String arg) {
        String[] a = arg.split("\\s+", 2);
        Intent it = new Intent(app, InstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, Integer.parseInt(a[0]));
        if (a.length > 1) it.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, a[1]);
        // For status -1 the attached confirmation intent names only an action, unlike the one the
        // installer supplies on Android, which the system fills in.
        if (a[0].equals("-1")) it.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        new InstallReceiver().onReceive(app, it);   // 清单登记的接收器：系统每条广播新建一个实例
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /** 点有这段文字的控件：先找文字完全相同的，再找包含它的。 */
    private void tapText(String text) {
        if (consent != null) { say("录屏授权对话框挡着，先 allow 或 deny"); return; }
        for (boolean exact : new boolean[]{true, false})
            for (View root : windows()) {
                View v = find(root, text, exact);
                if (v != null) { v.performClick(); return; }
            }
        say("屏幕上没有「" + text + "」");
    }

    private static View find(View v, String text, boolean exact) {
        if (v.isShown() && v instanceof TextView) {
            String s = ((TextView) v).getText().toString();
            if (exact ? s.equals(text) : s.contains(text)) return v;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, exact);
                if (f != null) return f;
            }
        return null;
    }

    private void show() {
        for (View root : windows()) {
            boolean hud = ((WindowManager.LayoutParams) root.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            StringBuilder sb = new StringBuilder(hud ? "── 悬浮窗 ──" : "── 主界面 ──");
            texts(root, sb);
            say(sb.toString());
        }
        long now = System.currentTimeMillis();
        for (Object[] t : toasts) if ((Long) t[1] > now) say("── Toast ──\n" + t[0]);
        say("── 棋局 ──\n" + game.text());
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            String s = ((TextView) v).getText().toString();
            if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? "\n(•) " : "\n( ) ").append(s);
            else if (v.hasOnClickListeners()) sb.append("\n[").append(s).append(']');
            else if (!s.isEmpty()) sb.append('\n').append(s);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
