/*
 * Tests of the HLS player screen on a one-minute stream from the assets: play, pause, seeking near
 * the end, the volume bar, the no-network dialog, calls, and release on leaving. ExoPlayer works
 * on its own threads, so until() alternates real sleeps with main-looper time until a condition
 * holds.
 */
package com.tallerex.meditation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.ConnectivityManager
import android.telephony.TelephonyManager.CALL_STATE_IDLE
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.CALL_STATE_RINGING
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallerex.meditation.activities.M3u8PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StreamPlayerTest {
    private lateinit var screen: ActivityController<Activity>
    private val player get() = screen.get()

    /** Opens the list's HLS item (Breathing, one minute from the app's assets). */
    private fun open() {
        val list = App.screen("2").get()
        App.row(list.findViewById<RecyclerView>(R.id.recycler_view), 2).performClick()
        screen = App.next(list)
    }

    private fun text(id: Int) = player.findViewById<TextView>(id).text.toString()
    private fun button() = shadowOf(player.findViewById<View>(R.id.PPButton).background).createdFromResId

    private fun play() {
        open()
        App.tap(player, R.id.PPButton)
        until { button() == R.drawable.pause_fill }
    }

    /** Lets the device's clock and ExoPlayer's threads run until [done], for 20 s of wall time at most. */
    private fun until(done: () -> Boolean) {
        // The wall-clock limit stops a condition that never holds. Each pass sleeps 5 ms of real
        // time and advances the looper 10 ms.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
            App.idle(10)
        }
    }

    @Test
    fun playsPausesResumesAndEndsPausedAtTheStart() {
        open()
        assertEquals("Breathing", text(R.id.titleLabel))
        assertEquals("1 Minutes", text(R.id.CDButton))
        assertEquals(View.INVISIBLE, player.findViewById<View>(R.id.seekBar_layout).visibility)
        App.tap(player, R.id.PPButton)
        assertEquals(R.drawable.play_loader, button())
        until { button() == R.drawable.pause_fill }
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.seekBar_layout).visibility)
        // Labels are awaited rather than computed, since stream time depends on real threads.
        until { text(R.id.cTimeLabel) == "00:02 " }
        assertEquals("01:00 ", text(R.id.tDurationLabel))

        App.tap(player, R.id.PPButton)
        assertEquals(R.drawable.play_fill, button())
        // Once paused, the position label must not move over three more seconds of looper time.
        App.idle(1_000)
        val paused = text(R.id.cTimeLabel)
        App.idle(3_000)
        assertEquals(paused, text(R.id.cTimeLabel))
        App.tap(player, R.id.PPButton)
        assertEquals(R.drawable.pause_fill, button())
        until { text(R.id.cTimeLabel) == "00:06 " }

        // 90% of a minute is about 54 s. Playback reaches 00:55, ends and shows the play icon.
        App.drag(player.findViewById(R.id.audioSeekBar), 0.9f)
        until { text(R.id.cTimeLabel) == "00:55 " }
        until { button() == R.drawable.play_fill }
        App.idle(3_000)
        // After the end the label is back at 00:00 and playback stays paused.
        assertEquals("00:00 ", text(R.id.cTimeLabel))
        assertEquals(R.drawable.play_fill, button())
    }

    @Test
    fun volumeBarSetsTheMusicVolume() {
        play()
        val audio = player.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val bar = player.findViewById<SeekBar>(R.id.volumeSeekBar)
        App.drag(bar, 0.4f)
        // The bar's 0–100 progress is scaled to the music stream's maximum with integer division.
        // For example, 40 with a maximum of 15 gives 600 / 100 = 6.
        assertEquals(bar.progress * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100,
            audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun withoutANetworkATapOnlyTellsSoAndShareOpensTheChooser() {
        open()
        val network = player.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(network).setActiveNetworkInfo(null)
        App.tap(player, R.id.PPButton)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("No Internet!", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        assertEquals(R.drawable.play_fill, button())
        App.tap(player, R.id.share)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(player).nextStartedActivity.action)
    }

    @Test
    fun leavingReleasesThePlayerAndItsCallListener() {
        play()
        val phone = player.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Counts live threads named as ExoPlayer's playback thread; destroying the screen must end
        // one.
        val playbackThreads = { Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive } }
        val before = playbackThreads()
        screen.pause().stop().destroy()
        until { playbackThreads() < before }
        // App.call returns the listeners still registered for call state, and the screen's
        // listener must not be among them.
        assertFalse((player as M3u8PlayerActivity).phoneStateListener in App.call(phone, CALL_STATE_RINGING))
    }

    @Test
    fun aCallPausesPlaybackUntilItEnds() {
        play()
        // While ringing, the icon turns to play and the position stays at 00:00. It reaches 00:01
        // only after the call ends.
        App.call(player, CALL_STATE_RINGING)
        assertEquals(R.drawable.play_fill, button())
        App.idle(3_000)
        assertEquals("00:00 ", text(R.id.cTimeLabel))
        App.call(player, CALL_STATE_IDLE)
        until { text(R.id.cTimeLabel) == "00:01 " }
    }
}
