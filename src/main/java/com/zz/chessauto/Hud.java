/*
 * Shows a small draggable overlay window with a score, a status line and a start/pause button.
 * Public methods may be called from any thread: they post their work to a main-thread handler, and
 * each posted block first checks root, so calls made before show or after hide do nothing.
 * refreshFrame keeps frameCache, the window's measured on-screen rectangle, current after every
 * move, resize or text change, and other threads read it through frame(). shiftAway and restorePos
 * share stashY and stashed, so the window returns to exactly where it was.
 */
package com.zz.chessauto;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 屏幕右上角的悬浮窗（TYPE_APPLICATION_OVERLAY）：显示我方得分、状态行和开始/暂停按钮，可拖动。
 *
 * <p>外部调用都 post 到主线程执行。{@link #frame()} 给出窗口在屏幕上的矩形，落子前用来判断遮挡；
 * {@link #shiftAway()} / {@link #restorePos()} 临时把窗口移出屏幕再放回。
 */
public class Hud {

    private static final String TAG = "ChessHud";

    private static Hud inst;
    /**
     * The application context is kept so the long-lived singleton does not pin an Activity.
     */
    public static synchronized Hud get(Context ctx) {
        if (inst == null) inst = new Hud(ctx.getApplicationContext());
        return inst;
    }
    /** 返 HUD 单例当前是否存在（root != null）。 */
    public static synchronized boolean alive() {
        // Runs off the main thread, so a show still waiting in the handler queue is not yet
        // reflected.
        Hud h = inst;
        return h != null && h.root != null;
    }

    /** 按钮切换回调：running=true 开始，false 暂停。 */
    public interface Callback { void onToggle(boolean running); }

    private final Context ctx;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final WindowManager wm;
    private LinearLayout root;
    private TextView tvTitle, tvScore, tvSub, tvBtn;
    private WindowManager.LayoutParams lp;
    private Callback cb;
    private int stashY;
    private boolean stashed;
    /**
     * Volatile because it is written on the main thread and read through frame() by callers on
     * other threads.
     */
    private volatile int[] frameCache;   // {x,y,w,h} 窗口实测像素矩形；null=未显示

    private boolean running;

    private Hud(Context ctx) {
        this.ctx = ctx;
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setCallback(Callback cb) { this.cb = cb; }

    /**
     * Example: at density 2.75, dp(10) rounds 27.5 up to 28 px.
     */
    private int dp(float v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    /** 窗口在屏幕上的矩形 {x,y,w,h}；未显示或尚未布局时为 null。 */
    public int[] frame() { return frameCache; }

    private void refreshFrame() {
        if (root == null || lp == null) { frameCache = null; return; }
        int width = root.getWidth(), height = root.getHeight();
        // Before the first layout pass the width and height are 0, so frameCache stays null until
        // a later refresh.
        if (width <= 0 || height <= 0) { frameCache = null; return; }
        int[] loc = new int[2];
        try { root.getLocationOnScreen(loc); } catch (Throwable t) { frameCache = null; return; }
        frameCache = new int[]{loc[0], loc[1], width, height};
    }

    /** 把窗口挪到屏幕下方之外（记住原位置）。 */
    public void shiftAway() {
        uiHandler.post(() -> {
            // The stashed flag stops a second call from overwriting stashY with the off-screen
            // position.
            if (root == null || lp == null || stashed) return;
            stashY = lp.y;
            // Gravity is TOP, so a y just past the screen height, plus 40 dp of margin, puts the
            // whole window below the bottom edge.
            lp.y = ctx.getResources().getDisplayMetrics().heightPixels + dp(40);
            try { wm.updateViewLayout(root, lp); } catch (Throwable ignored) {}
            stashed = true;
            refreshFrame();
        });
    }

    /** 把 {@link #shiftAway()} 挪走的窗口放回原位置。 */
    public void restorePos() {
        uiHandler.post(() -> {
            if (root == null || lp == null || !stashed) return;
            lp.y = stashY;
            try { wm.updateViewLayout(root, lp); } catch (Throwable ignored) {}
            stashed = false;
            refreshFrame();
        });
    }

    public void show() {
        uiHandler.post(this::showOnUi);
    }

    private void showOnUi() {
        if (root != null) return;
        // Without overlay permission nothing is built and root stays null, so every later update
        // is skipped.
        if (!Settings.canDrawOverlays(ctx)) return;
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xF0121820);
        int pad = dp(10);
        root.setPadding(pad, dp(7), pad, dp(8));

        tvTitle = new TextView(ctx);
        tvTitle.setText("我方得分");
        tvTitle.setTextSize(11);
        tvTitle.setTextColor(0xFF9AA6B2);
        root.addView(tvTitle);

        tvScore = new TextView(ctx);
        tvScore.setText("—");
        tvScore.setTextSize(26);
        tvScore.setTextColor(0xFFE8EDF2);
        tvScore.setGravity(Gravity.END);
        tvScore.setPadding(0, dp(1), 0, dp(3));
        tvScore.setMinWidth(dp(96));
        tvScore.setMaxWidth(dp(150));
        root.addView(tvScore);

        tvSub = new TextView(ctx);
        tvSub.setText("待机");
        tvSub.setTextSize(10);
        tvSub.setTextColor(0xFF7C8794);
        tvSub.setMaxWidth(dp(150));
        root.addView(tvSub);

        tvBtn = new TextView(ctx);
        tvBtn.setText("▶ 开始");
        tvBtn.setTextSize(13);
        tvBtn.setTextColor(0xFFFFFFFF);
        tvBtn.setGravity(Gravity.CENTER);
        tvBtn.setPadding(0, dp(6), 0, dp(6));
        tvBtn.setBackgroundColor(0xFF2F6BD8);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnLp.topMargin = dp(7);
        tvBtn.setLayoutParams(btnLp);
        // The click flips running before rendering, and the callback runs on the main thread.
        tvBtn.setOnClickListener(v -> {
            running = !running;
            render();
            if (cb != null) cb.onToggle(running);
        });
        root.addView(tvBtn);

        // FLAG_NOT_FOCUSABLE leaves key input with the window underneath, and
        // FLAG_LAYOUT_NO_LIMITS lets shiftAway place the window outside the screen.
        lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        // With END gravity, x is measured from the right edge, so dp(6) keeps the window 6 dp from
        // the right.
        lp.x = dp(6);
        lp.y = dp(40);

        // 拖动：窗口靠右对齐，所以 x 方向与手指位移相反
        View.OnTouchListener drag = new View.OnTouchListener() {
            float downX, downY;
            int startX, startY;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                int action = e.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    downX = e.getRawX();
                    downY = e.getRawY();
                    startX = lp.x;
                    startY = lp.y;
                    // Consuming ACTION_DOWN is what lets the view receive the MOVE events that
                    // follow.
                    return true;
                }
                if (action != MotionEvent.ACTION_MOVE) return false;
                // Example: a finger moving 30 px to the right lowers lp.x by 30, which moves the
                // right-anchored window 30 px to the right.
                lp.x = startX - (int) (e.getRawX() - downX);
                lp.y = startY + (int) (e.getRawY() - downY);
                try { wm.updateViewLayout(root, lp); } catch (Throwable ignored) {}
                refreshFrame();
                return true;
            }
        };
        // The button gets no drag listener, so dragging never swallows its clicks.
        tvTitle.setOnTouchListener(drag);
        tvScore.setOnTouchListener(drag);
        tvSub.setOnTouchListener(drag);

        // If the window manager rejects the view, root is reset to null and the HUD behaves as
        // hidden.
        try { wm.addView(root, lp); } catch (Throwable t) { root = null; }
        render();
        refreshFrame();
        // Runs as a later message, after the immediate refresh above, which may still see a zero
        // size before layout.
        uiHandler.post(() -> {
            refreshFrame();
            int[] f = frameCache;
            if (f != null) {
                Log.i(TAG, "悬浮窗矩形 " + f[0] + "," + f[1] + " " + f[2] + "x" + f[3]
                        + "（落子前用它判遮挡）");
            }
        });
    }

    public void hide() {
        // Clearing inst at once makes the next get build a fresh Hud, so a show that follows
        // before the posted removal runs goes to that Hud and not to this one.
        synchronized (Hud.class) { if (inst == this) inst = null; }
        uiHandler.post(() -> {
            if (root == null) return;
            try { wm.removeView(root); } catch (Throwable ignored) {}
            root = null;
            frameCache = null;
            stashed = false;
        });
    }

    public void setScore(String value, int color, String sub) {
        uiHandler.post(() -> {
            if (root == null) return;
            tvScore.setText(value);
            tvScore.setTextColor(color);
            tvSub.setText(sub);
            refreshFrame();
        });
    }

    public void setRunning(boolean running) {
        // The field changes at once on the calling thread, so isRunning reflects it before the
        // posted render redraws the button.
        this.running = running;
        uiHandler.post(this::render);
    }

    public boolean isRunning() { return running; }

    private void render() {
        // tvBtn stays null until showOnUi has built the views.
        if (tvBtn == null) return;
        tvBtn.setText(running ? "■ 暂停" : "▶ 开始");
        tvBtn.setBackgroundColor(running ? 0xFFB23A3A : 0xFF2F6BD8);
    }
}
