package com.tallerex.meditation

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.concurrent.TimeUnit

/** Drives the app as a user and the device would. */
object App {
    /** Every MediaPlayer made since [start], in order. */
    val players = mutableListOf<MediaPlayer>()

    /**
     * Opens the launcher activity that the manifest names, waits out its splash and shows the
     * screen it opens. Every media source lasts ten minutes, as the device would report it.
     */
    fun start(): ActivityController<Activity> {
        players.clear()
        // A device creates the manifest's content providers as the app starts; Robolectric doesn't.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = show(launch.component!!.className, launch).get()
        idle(Config.SPLASH_TIME)
        return next(splash)
    }

    /** Shows the activity that [from] started last, as the system would. */
    fun next(from: Activity): ActivityController<Activity> {
        val intent = shadowOf(from).nextStartedActivity
        return show(intent.component!!.className, intent)
    }

    @Suppress("UNCHECKED_CAST")
    private fun show(className: String, intent: android.content.Intent) =
        Robolectric.buildActivity(Class.forName(className) as Class<Activity>, intent).setup()

    /** From the main screen, opens the screen of the bottom menu's [tag]. */
    fun screen(tag: String): ActivityController<Activity> {
        val main = start().get()
        main.findViewById<View>(R.id.bottomLayout).findViewWithTag<View>(tag).performClick()
        return next(main)
    }

    /** Scrolls [list] to row [index] and returns it. */
    fun row(list: RecyclerView, index: Int): View {
        list.scrollToPosition(index)
        idle(100)
        return list.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** A finger puts [bar]'s thumb down at [fraction] of its length and lifts it there. */
    fun drag(bar: SeekBar, fraction: Float) {
        val x = bar.paddingLeft + fraction * (bar.width - bar.paddingLeft - bar.paddingRight)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
        idle(0)
    }

    fun tap(activity: Activity, id: Int) = assertEquals(true, activity.findViewById<View>(id).performClick())

    fun idle(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** A second of the screen's frames, drawn as a device would, so that sliding views settle. */
    fun frames(activity: Activity) {
        val root = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        repeat(60) { idle(16); root.draw(canvas) }
    }

    /** The phone's call state changes to [state] (a TelephonyManager.CALL_STATE_*). */
    fun call(activity: Activity, state: Int) =
        call(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager, state)

    fun call(phone: TelephonyManager, state: Int) = Shadow.extract<DeviceTelephonyManager>(phone).call(state)

    /** The drawable resource that [view] shows. */
    fun drawableRes(view: android.widget.ImageView) = shadowOf(view.drawable).createdFromResId
}
