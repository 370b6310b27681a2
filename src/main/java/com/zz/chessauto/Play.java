package com.zz.chessauto;

import android.content.Context;

/** SKELETON */
public final class Play implements Hud.Callback {
    public static volatile char ourSide = 'w';
    private static Play inst;
    public static synchronized Play get(Context ctx) { if (inst == null) inst = new Play(); return inst; }
    public static synchronized Play peek() { return inst; }
    public static boolean sideLocked() { return false; }
    public static void setSide(char s) {}
    public void pause() {}
    @Override public void onToggle(boolean on) {}
    public Templates tmplForProbe() { return null; }
    public boolean isRunning() { return false; }
}
