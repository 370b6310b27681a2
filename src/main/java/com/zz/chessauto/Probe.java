/*
 * Builds a plain-text diagnostic report by chaining the capture service, the scale factor, board
 * detection and recognition, and ends with a conclusion about which stage most likely failed. It
 * reads device and version info, runs the engine self-test, then reads the live fields of
 * CapService.I and takes one pixel snapshot. That frame goes into a single Img used for both
 * calibration and recognition. Calibration changes the shared Scale value and temporarily routes
 * BoardDetect.TRACE into the report. The report stops early when capture is off or no frame exists
 * yet, and the finished text is also written to probe.txt.
 */
package com.zz.chessauto;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 诊断报告：汇总设备信息、引擎自检、屏幕采集、棋盘标定与识别结果，
 * 最后把这些数据串起来给出结论，告诉用户问题最可能在哪一环。
 *
 * 覆盖清单：
 *   · 设备 / 系统 / 版本
 *   · 引擎自检结果
 *   · 采集实况（当前缓存帧号、行跨距、画面差、帧耗时）
 *   · 标定过程（按屏宽估尺度→标定列距→按列距反推尺度，中间值都写进报告）
 *   · 识别实况（模板张数、FEN、逐格分值、低分格）
 *   · 结论
 */
public final class Probe {
    private Probe() {}

    /**
     * Any failure, not just a missing package, yields "?", so the header line is always written.
     */
    private static String versionName(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Throwable t) { return "?"; }
    }

    public static String report(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("===== 象棋助手 · 诊断报告 =====\n");
        // Locale.US keeps the timestamp digits ASCII whatever the device locale.
        sb.append("时间 ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append('\n');
        sb.append("机型 ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
          .append("　Android ").append(Build.VERSION.RELEASE)
          .append("（API ").append(Build.VERSION.SDK_INT).append("）\n");
        sb.append("版本 ").append(versionName(ctx)).append('\n');

        sb.append("\n【引擎自检】\n");
        // The self-test appends straight into the report builder; anything it throws is recorded
        // as a line so the later sections still run.
        try { Engine.get(ctx).selfTest(sb); }
        catch (Throwable t) { sb.append("  ★自检抛异常：").append(t).append('\n'); }

        // A null instance means the capture service is not running, so nothing below can be
        // measured and the report ends with that conclusion.
        CapService cap = CapService.I;
        if (cap == null) {
            sb.append("\n【结论】屏幕采集没开。\n");
            sb.append("先回主界面点「开始」、在系统弹窗里选「立即开始」，再回来点「生成诊断报告」。\n");
            return sb.toString();
        }

        final int W = cap.screenW, H = cap.screenH;
        sb.append("\n【采集】\n");
        sb.append("  屏幕 ").append(W).append('x').append(H).append("　dpi=").append(cap.densityDpi).append('\n');
        sb.append("  缓存帧号 ").append(cap.fullFrameId)
          .append("　行跨距 ").append(cap.lastRowStride)
          .append("　帧耗 ").append(cap.lastFrameCostMs).append("ms")
          .append("　拷贝 ").append(cap.lastCopyCostMs).append("ms\n");
        sb.append("  板区差 ").append(cap.boardDiffX100)
          .append("　灰度帧差 ").append(cap.lastMeanDiff)
          .append("　fps ").append(String.format(Locale.US, "%.1f", cap.fps)).append('\n');
        // A zero timestamp means no change was ever recorded; otherwise the age is shown in
        // seconds, e.g. a change 1500 ms ago prints "1.5s 前".
        sb.append("  板区峰(2s) ").append(cap.boardPeakX100)
          .append("　阈值 ").append(CapService.CHANGE_TH_X100)
          .append("　抖动累计 ").append(cap.boardDirtyCount)
          .append("　末次变化 ").append(cap.boardDirtyAtMs == 0 ? "从未"
                   : String.format(Locale.US, "%.1fs 前",
                        (SystemClock.elapsedRealtime() - cap.boardDirtyAtMs) / 1000.0))
          .append('\n');
        sb.append("  我方执子 ").append(Play.ourSide=='w'?"红":"黑")
          .append(Play.sideLocked() ? "（手工指定）" : "（自动判定）").append('\n');

        // A null snapshot means no full frame has arrived yet, and both calibration and
        // recognition need one.
        int[] px = cap.snapshot();
        if (px == null) {
            sb.append("\n【结论】还没取到过完整画面。\n");
            sb.append("让手机屏幕动一下（滑动桌面即可）再点一次诊断。\n");
            return sb.toString();
        }

        // 采样点像素值：直接证实不是黑帧（黑屏 RGB 全 0）。
        sb.append("\n【采样点 RGB（自检字节序）】\n");
        // Samples the quarter, centre, three-quarter and top-centre points; on a 1080x2400 screen
        // these are (270,600), (540,1200), (810,1800) and (540,400).
        int[][] pts = {{W/4,H/4},{W/2,H/2},{W*3/4,H*3/4},{W/2,H/6}};
        for (int[] p : pts) {
            // The snapshot is indexed row-major with width W, and each int is split into its low
            // three bytes as R, G and B.
            int v = px[p[1]*W + p[0]];
            sb.append(String.format(Locale.US, "  (%d,%d) R=%d G=%d B=%d%n",
                p[0], p[1], (v>>>16)&0xFF, (v>>>8)&0xFF, v&0xFF));
        }

        // One Img wraps the snapshot so that detection and recognition both work on exactly the
        // same frame.
        Img shared = new Img(W, H, px);

        // 标定分两步：按屏宽初估尺度，再按实测列距修正；每一步的中间值都写进报告。
        double s0 = Scale.estimate(W);
        sb.append("\n【标定】屏宽初估尺度 ").append(String.format(Locale.US, "%.4f", s0))
          .append("（= ").append(W).append("/").append((int)Scale.REF_W).append("）\n");
        StringBuilder trace = new StringBuilder();
        // While TRACE is set, BoardDetect writes its intermediate values into this buffer; the
        // finally block clears it so later detections do not write into a finished report.
        BoardDetect.TRACE = trace;
        Geo geo = null;
        String fail = null;
        try {
            // The initial screen-width estimate must be in effect before the first detection,
            // because Scale.set makes the scale-dependent modules recompute their parameters.
            Scale.set(s0);
            geo = BoardDetect.detect(shared);
            if (geo != null) {
                double refined = Scale.byGx(geo.gx);
                // Re-detection happens only on a deviation above 5%: with s0 = 1.0 and a measured
                // gx of 129.25, byGx gives 1.1, a 10% change, so detection runs again at 1.1. If
                // that second pass fails, the scale goes back to s0 and the first geometry is
                // kept.
                if (Math.abs(refined - s0) > 0.05 * s0) {
                    trace.append(String.format(Locale.US,
                        "  尺度修正 %.4f → %.4f（实测列距反推），重标定%n", s0, refined));
                    Scale.set(refined);
                    Geo g2 = BoardDetect.detect(shared);
                    if (g2 != null) geo = g2; else Scale.set(s0);
                }
            }
            // The failure reason is read before TRACE is cleared, and it is printed at the very
            // end of the report.
            fail = BoardDetect.lastFail;
        } finally { BoardDetect.TRACE = null; }
        sb.append(trace);

        // 识别只在模板已就绪时进行。
        Play play = Play.peek();
        Recognizer.Result rr = null;
        // Templates come only from an existing Play instance, so recognition is skipped when none
        // has been created.
        Templates tmpl = play == null ? null : play.tmplForProbe();
        if (geo != null) {
            if (tmpl != null) {
                sb.append("\n【识别】模板 ").append(tmpl.size()).append(" 子\n");
                rr = new Recognizer().readPosition(shared, tmpl, geo);
                sb.append("  FEN ").append(rr.fen).append('\n');
                // The REFINE_TH threshold is repeated in the conclusion, so both counts agree.
                sb.append("  低分格( NCC < ").append(Recognizer.REFINE_TH).append(" ) ")
                  .append(rr.lowCount(Recognizer.REFINE_TH)).append('\n');
                sb.append(rr.ascii());
            } else {
                sb.append("\n【识别】子力模板还没就绪（托管没跑起来时是正常的）\n");
            }
        }

        sb.append("\n【结论】\n");
        // With no geometry, the hints point back to the trace and sample lines printed above.
        if (geo == null) {
            sb.append("  标定不到棋盘。上面第一行就是病因，对号入座：\n");
            sb.append("  · vrange 显示「无」→ 当前画面里没有成片的棋盘底色，先切到人机对战的棋局画面。\n");
            sb.append("  · lines 少于 5 条 → 画面被别的窗口挡住，或者抓到的帧是黑的。\n");
            sb.append("  · 「列距扫描无解」→ 把这份报告发我，按上面的屏宽放宽列距搜索区间。\n");
            sb.append("  · 采样点全 0 → 这台 ROM 的屏幕采集给的是黑帧（常见于安全/投屏策略）。\n");
        } else {
            sb.append("  标定成功：列距 ").append(String.format(Locale.US, "%.2f", geo.gx))
              .append("px，行距 ").append(String.format(Locale.US, "%.2f", geo.gy))
              .append("px，实测尺度 ").append(String.format(Locale.US, "%.4f", Scale.byGx(geo.gx)))
              .append('\n');
            if (rr != null) {
                int low = rr.lowCount(Recognizer.REFINE_TH);
                if (low == 0) sb.append("  识别正常（无低分格）。若托管仍不动，问题在落子/无障碍那一侧。\n");
                else sb.append("  识别有 ").append(low).append(" 格 NCC 偏低，多半是有子被挡或模板不匹配。\n");
            }
            sb.append("  几何：").append(geo.toString()).append('\n');
        }
        // A running Play instance may be changing the same scale and detection state at the same
        // time.
        if (play != null && play.isRunning())
            sb.append("\n注：托管正在运行，上面的过程量可能与它交叉（仅供参考）。\n");
        if (fail != null) sb.append("失败原因：").append(fail).append('\n');

        // 另存一份到应用外部目录，失败时静默忽略。
        try {
            // Any failure here, including a missing external directory, only skips the file and
            // the path line.
            File f = new File(ctx.getExternalFilesDir(null), "probe.txt");
            FileOutputStream fos = new FileOutputStream(f);
            try { fos.write(sb.toString().getBytes("UTF-8")); } finally { fos.close(); }
            // The path line is appended after writing, so the saved file does not contain it.
            sb.append("\n（另存一份到 ").append(f.getAbsolutePath()).append("）\n");
        } catch (Throwable ignore) {}
        return sb.toString();
    }

}
