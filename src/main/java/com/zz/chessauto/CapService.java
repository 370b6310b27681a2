package com.zz.chessauto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * 屏幕采集前台服务。
 * 持有 MediaProjection，按降采样网格维护灰度缓冲与帧差能量（用于判断棋盘区域有无变动），
 * 并定期把整屏像素拷贝到内存供其他模块读取。
 */
public class CapService extends Service {

    static final String TAG = "ChessCap";
    static final String CH_ID = "chesscap";
    static final int NOTI_ID = 8801;
    static final String ACTION_START = "com.zz.chessauto.START";
    static final String ACTION_STOP  = "com.zz.chessauto.STOP";
    /** 诊断：每秒输出 fps/节流/板区帧差。 */
    public static volatile boolean LOG_FPS = true;
    /**
     * Dirty threshold for boardDiffX100, in hundredths of a grey level of mean per-cell change.
     * The default 40 means the board region changed by more than 0.40 levels on average.
     */
    public static volatile int CHANGE_TH_X100 = 40;
    /**
     * Downsampling step: the grid samples one pixel per DS×DS block, so a 1080×2400 screen gives a
     * 270×600 grid.
     */
    public static final int DS = 4;

    /**
     * Set in onCreate and cleared in onDestroy. Callers reach the running service through it and
     * must handle null.
     */
    public static volatile CapService I;

    MediaProjection mp;
    VirtualDisplay vd;
    ImageReader reader;
    HandlerThread ht;
    Handler h;

    public volatile double fps;
    public volatile long frameId, frameSkipped;
    public volatile int lastMeanDiff, screenW, screenH, densityDpi;
    public volatile int lastRowStride;

    /** 处理帧的最小间隔（毫秒），间隔内到达的帧被节流跳过。 */
    public static volatile long captureMs = 200;
    private volatile long lastProcAt;
    public volatile long lastFrameAtMs;
    public volatile long lastFrameCostMs;

    /* 棋盘变化（帧差能量） */
    public volatile int boardDiffX100, boardPeakX100;
    public volatile long boardDiffSum, boardDirtyAtMs, boardDirtyCount;
    /**
     * Board region in grid cells, inclusive on both ends. roiN holds its cell count and starts at
     * 1, so the per-cell average never divides by zero.
     */
    private volatile int roiX0, roiY0, roiX1, roiY1;
    private volatile int roiN = 1;

    /**
     * Time the current peak was last raised or reset. boardPeakX100 holds the largest difference
     * seen until PEAK_WINDOW_MS passes without a new maximum.
     */
    private volatile long boardPeakAt;
    private static final long PEAK_WINDOW_MS = 2000;

    /**
     * Previous processed frame's luminance, one byte per grid cell in row-major order. Each frame
     * is compared against it and then overwrites it.
     */
    volatile byte[] gray;
    /**
     * Whole-screen pixels as 0xRRGGBB ints, row-major with width screenW. The array is rewritten
     * in place under the service lock, so anyone holding it sees it change.
     */
    volatile int[] fullBuf;
    private volatile boolean wantFull;
    private volatile long lastCopyAt;
    public volatile long fullAtMs;
    public volatile long lastCopyCostMs;
    /**
     * Equals the frameId of the frame whose pixels are in fullBuf, and -1 until the first copy.
     * waitNewFull compares against it.
     */
    public volatile long fullFrameId = -1;
    volatile long windowBase;
    volatile int frameInWindow, dsW, dsH;
    /**
     * Scratch copy of one buffer row, grown to the row stride and shared by onFrame and copyAll on
     * the frame thread.
     */
    private byte[] rowBuf;

    public void clearBoardDirty(){ boardDirtyAtMs = 0; }

    /**
     * Converts pixel corners to grid cells by dividing by DS and clamping to the grid. For
     * example, pixels (100,200)-(499,599) become cells (25,50)-(124,149), with roiN = 100×100 =
     * 10000. An inverted result leaves the previous region unchanged. dsW and dsH must already be
     * set, which startCapture does before its own full-screen call.
     */
    public void setBoardRoi(int px0, int py0, int px1, int py1) {
        int x0 = Math.max(0, px0 / DS), y0 = Math.max(0, py0 / DS);
        int x1 = Math.min(dsW - 1, px1 / DS), y1 = Math.min(dsH - 1, py1 / DS);
        if (x1 < x0 || y1 < y0) return;
        this.roiX0 = x0; this.roiY0 = y0; this.roiX1 = x1; this.roiY1 = y1;
        this.roiN = (x1 - x0 + 1) * (y1 - y0 + 1);
    }

    @Override public void onCreate() {
        super.onCreate();
        I = this;
        // Frame callbacks, the virtual display and the projection stop callback all run on this
        // thread, so onFrame never runs concurrently with itself.
        ht = new HandlerThread("cap-frame");
        ht.start();
        h = new Handler(ht.getLooper());
        // Starts the first fps measuring window.
        windowBase = SystemClock.elapsedRealtime();
    }

    @Override public int onStartCommand(Intent it, int flags, int startId) {
        // Without an intent there is no projection grant to use, so nothing starts.
        if (it == null) return START_NOT_STICKY;
        if (ACTION_STOP.equals(it.getAction())){ stopSelf(); return START_NOT_STICKY; }
        Intent data = it.getParcelableExtra("data");
        int code = it.getIntExtra("code", 0);
        if (data == null){ Log.e(TAG, "\u7f3a\u6388\u6743 data\uff0c\u9000\u51fa"); stopSelf(); return START_NOT_STICKY; }
        // The foreground notification, typed as media projection on API 29+, is posted before the
        // projection is requested, because newer Android versions refuse getMediaProjection
        // otherwise.
        startFg();
        startCapture(code, data);
        // 悬浮窗的 ▶/■ 交给托管
        if (it.getBooleanExtra("hud", false)) { Hud hud = Hud.get(this); hud.setCallback(Play.get(this)); hud.show(); }
        return START_NOT_STICKY;
    }

    private void startFg(){
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(CH_ID, "\u5c4f\u5e55\u91c7\u96c6", NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false); ch.setDescription("\u8c61\u68cb\u52a9\u624b\u9700\u8981\u5728\u540e\u53f0\u8bfb\u53d6\u5c4f\u5e55");
        nm.createNotificationChannel(ch);

        Notification n = new Notification.Builder(this, CH_ID)
                .setContentTitle("\u8c61\u68cb\u52a9\u624b\u8fd0\u884c\u4e2d")
                .setContentText("\u6b63\u5728\u8bfb\u53d6\u5c4f\u5e55")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setOngoing(true).build();
        // API 29 added the foreground service type argument; older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTI_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        else
            startForeground(NOTI_ID, n);
    }

    private void startCapture(int code, Intent data){
        // A second start while capturing replaces the running projection, display and reader.
        release();
        MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        try {
            mp = mpm.getMediaProjection(code, data);
        } catch (Throwable e){ Log.e(TAG, "getMediaProjection \u629b\u5f02\u5e38", e); stopSelf(); return; }
        if (mp == null){ Log.e(TAG, "getMediaProjection \u8fd4\u56de null\uff08\u6388\u6743\u88ab\u62d2\uff1f\uff09"); stopSelf(); return; }

        try {
            // When the system or the user ends the projection, the display and reader are released
            // and the service stops itself. A projection already replaced by a newer one is ignored.
            final MediaProjection cur = mp;
            mp.registerCallback(new MediaProjection.Callback(){
                @Override public void onStop(){ if (cur != mp) return; Log.w(TAG, "\u6295\u5f71\u88ab\u7cfb\u7edf\u505c\u6b62"); release(); stopSelf(); }
            }, h);
        } catch (Throwable e){ Log.w(TAG, "registerCallback \u5931\u8d25", e); }

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Real metrics include the system bars, so the capture size matches the full physical
        // display.
        wm.getDefaultDisplay().getRealMetrics(dm);
        screenW = dm.widthPixels; screenH = dm.heightPixels; densityDpi = dm.densityDpi;

        // 采样网格（dsW×dsH）：每格亮度 + 跨帧差。
        dsW = screenW / DS; dsH = screenH / DS;
        gray = new byte[dsW * dsH];
        setBoardRoi(0, 0, screenW - 1, screenH - 1);   // 默认全屏；调用方可通过 setBoardRoi 改为棋盘区域

        // Three buffers let the producer keep drawing while one image is held. onFrame always
        // closes its image, so the queue does not fill.
        reader = ImageReader.newInstance(screenW, screenH, PixelFormat.RGBA_8888, 3);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener(){
            @Override public void onImageAvailable(ImageReader r){ onFrame(r); }
        }, h);

        try {
            // The virtual display mirrors the default display at full resolution straight into the
            // reader's surface.
            vd = mp.createVirtualDisplay(
                    "chess-cap", screenW, screenH, densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    reader.getSurface(), null, h);
        } catch (Throwable e){
            Log.e(TAG, "createVirtualDisplay \u629b\u5f02\u5e38", e);
            release(); stopSelf(); return;
        }
        Log.i(TAG, "\u91c7\u96c6\u5df2\u5f00\u59cb " + screenW + "x" + screenH + " dpi=" + densityDpi
                + " \u964d\u91c7\u6837=" + dsW + "x" + dsH);
    }

    /**
     * Runs on the frame thread once per available image. acquireLatestImage discards older queued
     * images, so a slow frame does not build a backlog. The steps run in order: throttle, grey
     * grid and differences, board dirty and peak, optional full copy, then frame counters and the
     * once-per-second fps log.
     */
    void onFrame(ImageReader r){
        Image img = null;
        try {
            img = r.acquireLatestImage();
            if (img == null) return;
            long tNow = SystemClock.elapsedRealtime();
            // 强刷跳过节流：requestFull() 之后下一帧立即处理
            boolean forced;
            synchronized (this){ forced = wantFull; }
            // With captureMs at 200, at most about five frames per second are processed. Dropped
            // frames still close their image in the finally block.
            if (!forced && tNow - lastProcAt < captureMs){
                frameSkipped++; return;
            }
            lastProcAt = tNow;
            Image.Plane plane = img.getPlanes()[0];
            ByteBuffer buf = plane.getBuffer();
            int rowStride = plane.getRowStride();
            int pixStride = plane.getPixelStride();
            int basePos   = buf.position();
            lastRowStride = rowStride;
            if (gray == null || gray.length != dsW * dsH) gray = new byte[dsW * dsH];
            if (rowBuf == null || rowBuf.length < rowStride) rowBuf = new byte[rowStride];
            // A duplicate shares the pixels but has its own position, so repositioning for each
            // row leaves the image buffer untouched and copyAll can start again from basePos.
            ByteBuffer bdup = buf.duplicate();

            long totalDiff = 0, diffRoi = 0;
            int roiX0 = this.roiX0, roiX1 = this.roiX1;
            int idx = 0;
            for (int gy = 0; gy < dsH; gy++){
                int py = gy * DS;
                // Rows are reached by rowStride, which can exceed screenW×pixStride because of
                // padding. Only every DS-th row is read.
                bdup.position(basePos + py * rowStride);
                bdup.get(rowBuf, 0, Math.min(rowStride, bdup.remaining()));
                boolean inRoiRow = gy >= roiY0 && gy <= roiY1;
                for (int gx = 0; gx < dsW; gx++){
                    int bo = gx * DS * pixStride;
                    int rr = rowBuf[bo]   & 0xFF, g = rowBuf[bo+1] & 0xFF, b = rowBuf[bo+2] & 0xFF;
                    // Integer luma with weights summing to 256, so the shift yields 0-255; pure
                    // white (255,255,255) gives 255×256>>8 = 255.
                    int gv = (77*rr + 151*g + 28*b) >> 8;
                    // Absolute change against the same cell of the previous processed frame,
                    // summed over the screen and separately over the board region.
                    int d = gv - (gray[idx] & 0xFF); if (d < 0) d = -d;
                    totalDiff += d;
                    if (inRoiRow && gx >= roiX0 && gx <= roiX1) diffRoi += d;
                    gray[idx] = (byte) gv; idx++;
                }
            }
            // Mean absolute grey change per cell across the whole grid, truncated to an integer.
            lastMeanDiff = (int)(totalDiff / (dsW * dsH));

            boardDiffSum = diffRoi;
            // Multiplying by 100 before dividing keeps two decimals. For example, diffRoi 5000
            // over 10000 cells gives 50, which is above the default threshold of 40, so the board
            // is marked dirty.
            int diffX100 = (int)(diffRoi * 100 / Math.max(1, roiN));
            boardDiffX100 = diffX100;
            long tCap = SystemClock.elapsedRealtime();
            if (boardDiffX100 > CHANGE_TH_X100){
                boardDirtyAtMs = tCap; boardDirtyCount++;
            }
            // The peak only falls by reset: once 2 s pass without a new maximum, it drops to 0 and
            // restarts from this frame.
            if (tCap - boardPeakAt > PEAK_WINDOW_MS){ boardPeakX100 = 0; boardPeakAt = tCap; }
            if (boardDiffX100 > boardPeakX100){ boardPeakX100 = boardDiffX100; boardPeakAt = tCap; }

            long tCopy = SystemClock.elapsedRealtime();
            boolean copyNow = false;
            // The flag is read and cleared together, so one request forces exactly one copy.
            synchronized (this){ copyNow = wantFull; wantFull = false; }
            if (copyNow || tCopy - lastCopyAt >= 60){
                synchronized (this){
                    int count = screenW * screenH;
                    int[] dst = (fullBuf != null && fullBuf.length == count) ? fullBuf : (fullBuf = new int[count]);
                    long tc = SystemClock.elapsedRealtime(); copyAll(buf, basePos, rowStride, pixStride, dst); lastCopyCostMs = SystemClock.elapsedRealtime()-tc;
                    // frameId is incremented only at the end of this method, so frameId + 1 is the
                    // id this frame is about to get.
                    lastCopyAt = SystemClock.elapsedRealtime(); fullFrameId = frameId + 1;
                    fullAtMs = lastCopyAt;
                }
            }

            long tEnd = SystemClock.elapsedRealtime();
            lastFrameCostMs = tEnd - tNow; lastFrameAtMs = tEnd;
            // Only processed frames count toward fps; throttled ones are counted in frameSkipped.
            frameId++; frameInWindow++;
            long el = tEnd - windowBase;
            if (el >= 1000){
                // For example, 5 processed frames over a 1020 ms window give 4.9 fps.
                fps = frameInWindow * 1000.0 / el;
                if (LOG_FPS) {
                    Log.i(TAG, String.format(Locale.US,
                            "fps=%.1f(\u91c7\u6837)  frames=%d  \u8282\u6d41=%d  diff=%d  \u677f\u533a\u5dee=%d \u677f\u533a\u5cf0=%d \u6296\u52a8=%d \u5e27\u8017=%dms  \u62f7\u8d1d=%dms",
                            fps, frameId, frameSkipped, lastMeanDiff,
                            boardDiffX100, boardPeakX100, boardDirtyCount, lastFrameCostMs, lastCopyCostMs));
                    int[] f = fullBuf;
                    if (f != null && screenW>0 && screenH>0){
                        StringBuilder sb = new StringBuilder();
                        // Samples the nine quarter-point pixels of the last full copy to show
                        // their colours in the log.
                        int[] px = { screenW/4, screenW/2, screenW*3/4 };
                        int[] py = { screenH/4, screenH/2, screenH*3/4 };
                        for (int yy : py) for (int xx : px) sb.append(String.format(Locale.US, "(%d,%d)#%06X ", xx, yy, f[yy*screenW+xx] & 0xFFFFFF));
                        Log.i(TAG, "probe " + sb + " rowStride=" + lastRowStride);
                    }
                }
                frameInWindow = 0; windowBase = tEnd;
            }
        } catch (Throwable e){
            Log.w(TAG, "\u53d6\u5e27\u5931\u8d25", e);
        } finally {
            // Closing returns the buffer to the reader; with only three slots, an unclosed image
            // would stall capture.
            if (img != null) try { img.close(); } catch (Throwable ignore){}
        }
    }

    /**
     * Unpacks every pixel into out as 0xRRGGBB, dropping alpha, so out must hold at least
     * screenW×screenH ints. Each row starts at base + y×rowStride. Pixels are pixStride bytes
     * apart, with R, G and B in the first three bytes as RGBA_8888 lays them out.
     */
    private void copyAll(ByteBuffer buf, int base, int rowStride, int pixStride, int[] out){
        if (rowBuf == null || rowBuf.length < rowStride) rowBuf = new byte[rowStride];
        ByteBuffer bdup = buf.duplicate();
        int n = 0;
        for (int y = 0; y < screenH; y++) {
            bdup.position(base + y * rowStride);
            bdup.get(rowBuf, 0, Math.min(rowStride, bdup.remaining()));
            for (int x = 0; x < screenW; x++) {
                int bo = x * pixStride;
                int r = rowBuf[bo]   & 0xFF;
                int g = rowBuf[bo+1] & 0xFF;
                int b = rowBuf[bo+2] & 0xFF;
                out[n++] = (r << 16) | (g << 8) | b;
            }
        }
    }

    /**
     * Returns the live buffer without copying, so its contents can change while the caller reads.
     */
    public int[] latestFull(){ return fullBuf; }
    /**
     * Copies under the same lock the frame thread holds while writing, so the result is one
     * consistent frame. Returns null before the first copy.
     */
    public int[] snapshot(){
        synchronized (this){
            if (fullBuf == null) return null;
            int[] c = new int[fullBuf.length];
            System.arraycopy(fullBuf, 0, c, 0, fullBuf.length); return c;
        }
    }
    /**
     * Copies into a caller buffer under the lock, avoiding allocation. Returns false when there is
     * no frame yet, dst is null, or dst is too small.
     */
    public boolean snapshotInto(int[] dst){
        synchronized (this){
            if (fullBuf == null || dst == null || dst.length < fullBuf.length) return false;
            System.arraycopy(fullBuf, 0, dst, 0, fullBuf.length); return true;
        }
    }
    /**
     * Makes the next arriving frame bypass the throttle and perform a full copy.
     */
    public void requestFull(){ wantFull = true; }
    /**
     * Polls every 3 ms until a copy newer than afterFullId exists or timeoutMs passes; an
     * interrupt ends the wait and returns null. The returned array is the live buffer. A typical
     * sequence is to read fullFrameId, call requestFull, then wait on that id.
     */
    public int[] waitNewFull(long afterFullId, long timeoutMs){
        long t0 = SystemClock.elapsedRealtime();
        while (SystemClock.elapsedRealtime() - t0 < timeoutMs){
            if (fullFrameId > afterFullId && fullBuf != null) return fullBuf;
            try { Thread.sleep(3); } catch (InterruptedException e){ break; }
        }
        return null;
    }
    /**
     * Copy of the grey grid, dsW×dsH bytes in row-major order; null before capture starts.
     */
    public byte[] grayCopy(){
        byte[] g = gray; if (g == null) return null;
        byte[] c = new byte[g.length]; System.arraycopy(g, 0, c, 0, g.length); return c;
    }

    /**
     * Stops the virtual display first, then has the reader it targets closed on the frame thread,
     * after any frame still being read from it, then stops the projection. Each step is guarded
     * so one failure does not skip the rest, and the fields are nulled so a repeat call does
     * nothing.
     */
    private void release(){
        try { if (vd != null) vd.release(); } catch (Throwable ignore) {}
        final ImageReader r = reader;
        if (r != null) h.post(() -> { try { r.close(); } catch (Throwable ignore) {} });
        // mp is cleared before the stop, so the onStop that the stop posts sees a replaced
        // projection and leaves the service running.
        final MediaProjection p = mp;
        vd = null; reader = null; mp = null;
        try { if (p != null) p.stop(); } catch (Throwable ignore) {}
    }

    @Override public void onDestroy(){
        release();
        // quitSafely lets frame messages already queued, and the reader's close, finish before
        // the thread ends.
        try { if (ht != null) ht.quitSafely(); } catch (Throwable ignore){}
        I = null;
        Log.i(TAG, "\u91c7\u96c6\u670d\u52a1\u5df2\u505c\u6b62");
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i){ return null; }

    /**
     * Needs the result code and data intent from the user's screen-capture consent.
     * startForegroundService obliges the service to call startForeground promptly, which
     * onStartCommand does.
     */
    public static void start(Context ctx, int resultCode, Intent data, boolean showHud){
        Intent it = new Intent(ctx, CapService.class);
        it.setAction(ACTION_START);
        it.putExtra("code", resultCode);
        it.putExtra("data", data);
        it.putExtra("hud", showHud);
        ctx.startForegroundService(it);
    }
    /**
     * Sent as a start command so onStartCommand can call stopSelf. If the service was not running,
     * it is created only to stop.
     */
    public static void stopNow(Context ctx){
        Intent it = new Intent(ctx, CapService.class);
        it.setAction(ACTION_STOP);
        ctx.startService(it);
    }
}
