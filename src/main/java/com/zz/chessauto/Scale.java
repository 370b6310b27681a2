/*
 * Keeps one process-wide factor that converts pixel quantities tuned for a 1080-wide reference
 * screen into this device's pixels. Probe starts it from the screen width via estimate and may
 * refine it from a measured column pitch via byGx. Every change through set is pushed to
 * BoardDetect, MarbleFind, Templates and Recognizer so their scale-dependent parameters stay in
 * step.
 */
package com.zz.chessauto;

/**
 * 全链路"按手机换算"的尺度。
 *
 * 参考机是 1080 宽，写死的几何参数以 1080 为基准：
 * 列距 GX_REF=117.5、行距 GY_REF=112.3。
 * 其他机型把这些量统一乘以一个尺度，业务代码只包一层 Scale.px()。
 *
 * 初值 = 真实屏宽/1080；标定阶段再依据实测列距修正。
 * 尺度限制在 [0.35, 3.0]，变化时通知各模块重算参数。
 */
public final class Scale {
    private Scale() {}
    /** 参考机宽度。所有写死量的基准。 */
    public static final double REF_W = 1080.0;
    /** 参考机列距。 */
    public static final double GX_REF = 117.5;
    /** 参考机行距。 */
    public static final double GY_REF = 112.3;
    /** 行距/列距比。 */
    public static final double GY_GX_REF = GY_REF / GX_REF;

    private static volatile double scale = 1.0;
    private static final double LO = 0.35, HI = 3.0;

    public static double get() { return scale; }
    public static void set(double s) {
        // NaN becomes the lower bound; other values are clamped, e.g. 4.0 becomes 3.0 and 0.2
        // becomes 0.35.
        final double s0 = Double.isNaN(s) ? LO : Math.max(LO, Math.min(HI, s));
        // Setting the current value again skips the module recomputation entirely.
        if (s0 == scale) return;      // 等值时不重算
        // The field is stored before notifying, so a module that calls get during its update sees
        // the new value.
        scale = s0;
        BoardDetect.applyScale(s0);   // 尺度变化时各模块重算依赖尺度的参数
        MarbleFind.applyScale(s0);
        Templates.applyScale(s0);
        Recognizer.applyScale(s0);
    }
    /** 把参考机像素量折算到本机像素量（至少 1）。 */
    public static int px(double refPx) { return Math.max(1, (int) Math.round(refPx * scale)); }
    /**
     * Unlike px, this neither rounds nor enforces a minimum of 1.
     */
    public static float f(double refPx) { return (float) (refPx * scale); }
    /** 按实测列距反推尺度。 */
    public static double byGx(double gx) { return gx / GX_REF; }
    /** 按屏宽估尺度。 */
    public static double estimate(int screenW) { return screenW / REF_W; }
}
