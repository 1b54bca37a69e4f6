/*
 * Checks that whatever class the manifest names as launcher shows a rotating splash icon, finishes
 * after Config.SPLASH_TIME and starts MainActivity. It prints a flat text dump of each screen.
 */
package com.tallerex.meditation

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.tallerex.meditation.activities.MainActivity
import android.view.animation.RotateAnimation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launcherOpensSplashThenMainScreen() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() runs create through resume, so the splash's delayed hand-off is already queued,
        // and advancing the looper by SPLASH_TIME fires it.
        val splash = Robolectric.buildActivity(cls, launch).setup().get()
        println("Launcher ${cls.simpleName} shows: " + describe(splash.window.decorView))
        assertTrue(splash.findViewById<View>(R.id.splash_icon).animation is RotateAnimation)
        ShadowLooper.idleMainLooper(Config.SPLASH_TIME, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        println("Main screen shows: " + describe(main.window.decorView))
    }

    /**
     * Walks the tree depth-first and skips invisible views along with their children. TextView is
     * matched before ViewGroup, so it prints its text; a group prints its children; any other view
     * prints its id name if set, else just its class.
     */
    private fun describe(v: View): String = when {
        v.visibility != View.VISIBLE -> ""
        v is TextView -> "[${v.javaClass.simpleName} ${v.text}] "
        v is ViewGroup -> (0 until v.childCount).joinToString("") { describe(v.getChildAt(it)) }
        v.id != View.NO_ID -> "[${v.javaClass.simpleName} ${v.resources.getResourceEntryName(v.id)}] "
        else -> "[${v.javaClass.simpleName}] "
    }
}
