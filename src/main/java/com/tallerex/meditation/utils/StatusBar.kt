/*
 * Paints an activity's status bar with a colour given as a string, so the colour shows instead of
 * a translucent bar.
 */
package com.tallerex.meditation.utils

import android.app.Activity
import android.graphics.Color
import android.view.Window
import android.view.WindowManager

class StatusBar {
    companion object {
        fun changeStatusBarColor(context: Activity, colorStr: String) {
            val window: Window = context.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such
            // as "#12345".
            window.statusBarColor = Color.parseColor(colorStr)
        }
    }
}
