package com.zz.chessauto;

import static org.junit.Assert.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("象棋助手", a.getString(a.getApplicationInfo().labelRes));
        assertEquals(0x7f020000, a.getResources().getIdentifier("tap_service", "xml", "com.zz.chessauto"));
    }
}
