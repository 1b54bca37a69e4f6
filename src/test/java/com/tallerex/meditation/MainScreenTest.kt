/*
 * Tests of the main screen: the background video and the separate looping sound that goes with it,
 * the mute switch kept in shared preferences, navigation from the bottom bar and the drawer, and
 * pausing the sound during calls. Each test starts the app through App.start. prepareVideo fires
 * the VideoView's prepared listener as a device would, then finds the sound's player in
 * App.players by its raw resource.
 */
package com.tallerex.meditation

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.telephony.TelephonyManager.CALL_STATE_IDLE
import android.telephony.TelephonyManager.CALL_STATE_OFFHOOK
import android.telephony.TelephonyManager.CALL_STATE_RINGING
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.tallerex.meditation.activities.ComposersActivity
import com.tallerex.meditation.activities.MeditationActivity
import com.tallerex.meditation.activities.SleepStoriesActivity
import com.tallerex.meditation.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /** The device prepares the background video; returns its looping sound. */
    private fun prepareVideo(main: ActivityController<*>): MediaPlayer {
        val video = main.get().findViewById<VideoView>(R.id.bg_video)
        // A fresh MediaPlayer goes to the listener only so the test can check that the screen sets
        // it looping. The sound returned is a different player, built from R.raw.chirp.
        val videoPlayer = MediaPlayer()
        shadowOf(video).onPreparedListener.onPrepared(videoPlayer)
        assertTrue(videoPlayer.isLooping)
        // single fails if no player, or more than one, was made from that resource. So a second
        // prepare must not create another sound player.
        return App.players.single { shadowOf(it).sourceResId == R.raw.chirp }
    }

    /**
     * Reads the mute flag straight from the "pref" file, defaulting to unmuted.
     */
    private fun muted() = RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE)
        .getBoolean(Constants.videoSoundMuteKey, false)

    @Test
    fun backgroundVideoLoopsWithItsSoundAndTheStillShowsWhileStopped() {
        val main = App.start()
        val still = main.get().findViewById<ImageView>(R.id.video_iv)
        // The check only requires the recorded path to end with the raw resource id.
        assertTrue(shadowOf(main.get().findViewById<VideoView>(R.id.bg_video)).videoPath.endsWith("/" + R.raw.background_video))
        assertEquals(View.VISIBLE, still.visibility)
        val sound = prepareVideo(main)
        assertEquals(View.GONE, still.visibility)
        assertTrue(sound.isPlaying && sound.isLooping)
        // Stopping shows the still again and pauses the sound. Restarting resumes the sound at
        // once, while the still hides only after the video prepares again.
        main.pause().stop()
        assertEquals(View.VISIBLE, still.visibility)
        assertFalse(sound.isPlaying)
        main.restart().start().resume()
        assertTrue(sound.isPlaying)
        prepareVideo(main) // the video view prepares again as it shows
        assertEquals(View.GONE, still.visibility)
    }

    @Test
    fun muteTogglesTheSoundAndIsKeptAcrossRestarts() {
        var main = App.start()
        // Muting before the video is prepared must still keep the sound from starting once it is
        // prepared.
        App.tap(main.get(), R.id.linear_layout_mute) // before the video is prepared
        assertTrue(muted())
        val sound = prepareVideo(main)
        assertFalse(sound.isPlaying)
        val icon = main.get().findViewById<ImageView>(R.id.mute_icon)
        assertEquals(R.drawable.mute, App.drawableRes(icon))
        App.tap(main.get(), R.id.linear_layout_mute)
        assertTrue(sound.isPlaying)
        assertFalse(muted())
        assertEquals(R.drawable.unmute, App.drawableRes(icon))
        // The third tap mutes again, so the flag is saved before destroy. The next App.start must
        // read it back, and pause then resume must not start the sound.
        App.tap(main.get(), R.id.linear_layout_mute)
        main.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).state)

        main = App.start()
        val again = prepareVideo(main)
        assertFalse(again.isPlaying)
        main.pause().resume()
        assertFalse(again.isPlaying)
        assertEquals(R.drawable.mute, App.drawableRes(main.get().findViewById(R.id.mute_icon)))
    }

    @Test
    fun bottomMenuAndDrawerOpenEveryScreen() {
        val main = App.start().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Drawer slides advance only as frames are drawn, so App.frames renders a second of them
        // before the state is checked. Back then closes the drawer without finishing the screen.
        App.tap(main, R.id.settings_ly)
        App.frames(main)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        main.onBackPressed()
        App.frames(main)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        assertFalse(main.isFinishing)

        val bar = main.findViewById<View>(R.id.bottomLayout)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // Each bottom-bar tag and its drawer item must start the same activity.
        for ((tag, item, screen) in listOf(
            Triple("1", R.id.composer, ComposersActivity::class.java),
            Triple("2", R.id.meditation, MeditationActivity::class.java),
            Triple("3", R.id.sleep, SleepStoriesActivity::class.java))) {
            bar.findViewWithTag<View>(tag).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
            menu.performIdentifierAction(item, 0)
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }

        menu.performIdentifierAction(R.id.about, 0)
        assertEquals(main.getString(R.string.app_name), ShadowToast.getTextOfLatestToast())
        menu.performIdentifierAction(R.id.share, 0)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=com.tallerex.meditation"))
        menu.performIdentifierAction(R.id.rate, 0)
        assertEquals("market://details?id=com.tallerex.meditation", shadowOf(main).nextStartedActivity.dataString)
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so the
        // market link fails this time and a toast is expected.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true) // no store app
        menu.performIdentifierAction(R.id.rate, 0)
        assertEquals("Impossible to find an application for the market", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCallPausesTheBackgroundSoundUntilItEndsOnScreen() {
        val main = App.start()
        val sound = prepareVideo(main)
        // Ringing and off-hook both pause the sound and idle resumes it. While the screen is
        // stopped, or after muting, a call that ends must not restart it.
        for (state in listOf(CALL_STATE_RINGING, CALL_STATE_OFFHOOK)) {
            App.call(main.get(), state)
            assertFalse(sound.isPlaying)
        }
        App.call(main.get(), CALL_STATE_IDLE)
        assertTrue(sound.isPlaying)
        main.pause().stop()
        App.call(main.get(), CALL_STATE_RINGING)
        App.call(main.get(), CALL_STATE_IDLE)
        assertFalse(sound.isPlaying)
        main.restart().start().resume()
        assertTrue(sound.isPlaying)
        App.tap(main.get(), R.id.linear_layout_mute)
        App.call(main.get(), CALL_STATE_RINGING)
        App.call(main.get(), CALL_STATE_IDLE)
        assertFalse(sound.isPlaying)
    }
}
