/*
 * Launcher screen that spins the icon only when the configured icon type asks for it, then waits a
 * fixed delay, opens the main screen and finishes itself.
 */
package com.tallerex.meditation.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.tallerex.meditation.Config
import com.tallerex.meditation.R
import com.tallerex.meditation.SplashIconType
import com.tallerex.meditation.utils.AnimationUtil

/**
 * Launcher: shows the app icon, spun when Config.SPLASH_ICON is Animation, then opens
 * MainActivity after Config.SPLASH_TIME.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        if (Config.SPLASH_ICON == SplashIconType.Animation) {
            AnimationUtil(this).rotateImage(findViewById<ImageView>(R.id.splash_icon))
        }
        // The hand-off is posted to the main looper. Calling finish() right after startActivity
        // removes the splash from the back stack, which LaunchTest checks through isFinishing.
        Handler().postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, Config.SPLASH_TIME)
    }
}
