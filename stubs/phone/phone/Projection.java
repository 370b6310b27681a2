/*
 * Stands in for the phone's screen capture, which Robolectric lacks (its getMediaProjection gives
 * null). Shadows registered on PhoneHost: MediaProjectionManager hands out a projection for a
 * granted consent; that projection's createVirtualDisplay starts a thread that posts the current
 * screen to the app's ImageReader surface about 15 times a second, so the reader's listener runs on
 * the app's own handler thread as on a phone; stop() ends it and calls the app's onStop callbacks.
 * Robolectric's ImageReader hands out images without planes: each gets the current screen as one
 * RGBA_8888 plane whose rows are padded to 16 pixels, as phones pad them.
 */
package phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** 录屏替身：MediaProjection、虚拟显示的出帧、带像素的 Image。 */
public final class Projection {
    private Projection() {}

    /** 当前屏幕：RGBA_8888 字节与行距；换画面时整块换新，读的人不会看到半张。 */
    private static volatile Object[] screen;

    /** 把 0xRRGGBB 的整屏像素换成新的一帧。 */
    static void setScreen(int w, int h, int[] rgb) {
        int stride = (w + 15) / 16 * 16 * 4;
        byte[] b = new byte[stride * h];
        for (int y = 0; y < h; y++)
            for (int x = 0, o = y * stride, i = y * w; x < w; x++, o += 4, i++) {
                int p = rgb[i];
                b[o] = (byte) (p >> 16); b[o + 1] = (byte) (p >> 8); b[o + 2] = (byte) p; b[o + 3] = -1;
            }
        screen = new Object[]{ByteBuffer.wrap(b).asReadOnlyBuffer(), stride};
    }

    @Implements(MediaProjectionManager.class)
    public static class Manager {
        /** 用户同意了（RESULT_OK 且带 data）才给投影，和手机一样。 */
        @Implementation
        protected MediaProjection getMediaProjection(int code, Intent data) {
            if (code != Activity.RESULT_OK || data == null) return null;
            return Shadow.newInstance(MediaProjection.class, new Class<?>[]{Context.class, IMediaProjection.class},
                    new Object[]{RuntimeEnvironment.getApplication(), null});
        }
    }

    @Implements(MediaProjection.class)
    public static class Proj {
        private final List<Object[]> callbacks = new ArrayList<>();
        private Thread frames;

        @Implementation protected void __constructor__(Context c, IMediaProjection impl, DisplayManager dm) {}

        @Implementation
        protected synchronized void registerCallback(MediaProjection.Callback cb, Handler h) {
            callbacks.add(new Object[]{cb, h != null ? h : new Handler(Looper.getMainLooper())});
        }

        @Implementation
        protected synchronized VirtualDisplay createVirtualDisplay(String name, int w, int h, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback cb, Handler handler) {
            VirtualDisplay vd = RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
                    .createVirtualDisplay(name, w, h, dpi, surface, 0);
            frames = new Thread(() -> {
                try {
                    while (true) {
                        surface.unlockCanvasAndPost(surface.lockCanvas(null));
                        Thread.sleep(66);
                    }
                } catch (Throwable ignored) {}   // stop() 打断，或读者已关
            }, "screen-frames");
            frames.setDaemon(true);
            frames.start();
            return vd;
        }

        @Implementation
        protected synchronized void stop() {
            if (frames != null) frames.interrupt();
            frames = null;
            for (Object[] c : callbacks) ((Handler) c[1]).post(((MediaProjection.Callback) c[0])::onStop);
            callbacks.clear();
        }
    }

    /** ImageReader 给出的 Image：平面就是当前屏幕。 */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            Object[] s = screen;
            return new Image.Plane[]{new Image.Plane() {
                @Override public int getRowStride() { return (Integer) s[1]; }
                @Override public int getPixelStride() { return 4; }
                @Override public ByteBuffer getBuffer() { return ((ByteBuffer) s[0]).duplicate(); }
            }};
        }
    }
}
