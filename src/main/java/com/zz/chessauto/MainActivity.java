package com.zz.chessauto;

import android.app.Activity;

/** SKELETON */
public class MainActivity extends Activity {
}
