package com.zz.chessauto;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

/** 无障碍服务：向系统注入点击手势。 */
public class TapService extends AccessibilityService {

    static final String TAG = "ChessTap";
    /** 服务存活期间这里持有实例；跨线程读取，故为 volatile。 */
    public static volatile TapService I = null;

    @Override protected void onServiceConnected() {
        super.onServiceConnected();
        I = this;
        Log.i(TAG, "accessibility connected");
    }

    @Override public boolean onUnbind(Intent intent) {
        I = null; Log.i(TAG, "accessibility unbound");
        return super.onUnbind(intent);
    }
    @Override public void onDestroy() { I = null; super.onDestroy(); }

    /**
     * Events and interrupts are ignored; the service exists only to dispatch gestures.
     */
    @Override public void onAccessibilityEvent(AccessibilityEvent e) {}
    @Override public void onInterrupt() {}

    public static boolean ready() { return I != null; }

    /** 在屏幕绝对坐标(px)点一下，按住 60ms。 */
    public boolean tap(int x, int y) { return tap(x, y, 60); }

    /** 可指定按住时长（毫秒）。
     *  返回 true 只表示"已派发给系统"，不保证手势最终执行成功。 */
    public boolean tap(int x, int y, long ms) {
        try {
            // A path with only moveTo describes a stationary press at one point, starting
            // immediately and lasting ms milliseconds.
            Path p = new Path(); p.moveTo(x, y);
            GestureDescription.StrokeDescription s =
                new GestureDescription.StrokeDescription(p, 0, ms);
            // With no callback or handler, completion or cancellation is never observed.
            boolean ok = dispatchGesture(
                    new GestureDescription.Builder().addStroke(s).build(), null, null);
            if (!ok) Log.w(TAG, "dispatchGesture 返回 false @" + x + "," + y);
            return ok;
        } catch (Throwable t) {
            Log.e(TAG, "tap 失败 @" + x + "," + y, t);
            return false;
        }
    }
}
