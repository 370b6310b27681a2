/*
 * One screen image: w×h pixels as 0xRRGGBB ints in row-major order, as CapService.snapshot
 * returns them. The array is held as given, not copied.
 */
package com.zz.chessauto;

/** 一帧屏幕图像：w×h，像素为 0xRRGGBB，按行存放。 */
public final class Img {
    public final int w, h;
    public final int[] px;

    public Img(int w, int h, int[] px) {
        this.w = w; this.h = h; this.px = px;
    }
}
