/*
 * Passes an info-level message and its tag straight to Android's Log.i.
 */
package com.pelnobex.campusm;

import android.util.Log;

public class Dbg {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
