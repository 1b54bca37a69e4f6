/*
 * Tests of the player screen for items played through MediaPlayer. They cover the play button's
 * loader, play and pause icons, time labels on a ten-minute source, seeking, volume, the
 * no-network dialog, calls, and that only one progress loop runs after a second item opens. Each
 * test reaches the player by tapping a row of the meditations list, and leave() destroys any
 * player still open.
 */
package com.tallerex.meditation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.telephony.TelephonyManager.CALL_STATE_IDLE
import android.telephony.TelephonyManager.CALL_STATE_OFFHOOK
import android.telephony.TelephonyManager.CALL_STATE_RINGING
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tallerex.meditation.service.PlayerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var screen: ActivityController<Activity>
    private val player get() = screen.get()

    /** Opens meditation [index] of the list (0: Morning Calm, 10 min; 1: Body Scan, with an intro). */
    private fun open(index: Int) {
        val list = App.screen("2").get()
        App.row(list.findViewById<RecyclerView>(R.id.recycler_view), index).performClick()
        screen = App.next(list)
    }

    /** Opens meditation [index] and plays it; returns its player once the device has prepared it. */
    private fun play(index: Int): MediaPlayer {
        open(index)
        App.tap(player, R.id.PPButton)
        // A zero idle runs only posted work. That is enough because the media info set in
        // App.start has no preparation delay.
        App.idle(0)
        return App.players.last()
    }

    @After
    fun leave() {
        // A test that already destroyed the screen leaves nothing to do here.
        if (!player.isDestroyed) screen.pause().stop().destroy()
    }

    private fun text(id: Int) = player.findViewById<TextView>(id).text.toString()
    private fun button() = shadowOf(player.findViewById<View>(R.id.PPButton).background).createdFromResId

    @Test
    fun playsPausesResumesAndReplaysWithItsTimeLabels() {
        open(0)
        assertEquals("Morning Calm", text(R.id.titleLabel))
        assertEquals("Ten minutes to start the day.", text(R.id.descriptionLabel))
        // Before playing, the countdown shows the whole length in minutes and the seek bar stays
        // hidden.
        assertEquals("10 Minutes", text(R.id.CDButton))
        assertEquals(View.INVISIBLE, player.findViewById<View>(R.id.seekBar_layout).visibility)

        App.tap(player, R.id.PPButton)
        assertEquals(R.drawable.play_loader, button())
        App.idle(0)
        val audio = App.players.last()
        assertEquals(DataSource.toDataSource("https://media.example.com/meditation/morning-calm.mp3"), shadowOf(audio).dataSource)
        assertTrue(audio.isPlaying)
        assertEquals(R.drawable.pause_fill, button())
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.seekBar_layout).visibility)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.volumeSeekBar_layout).visibility)
        // Both labels truncate: 61.6 s reads 01:01, and the 538.4 s left read -08:58. The trailing
        // space is part of each label.
        App.idle(61_600)
        assertEquals("01:01 ", text(R.id.cTimeLabel))
        assertEquals("10:00 ", text(R.id.tDurationLabel))
        assertEquals("-08:58 ", text(R.id.CDButton))

        App.tap(player, R.id.PPButton)
        assertFalse(audio.isPlaying)
        assertEquals(R.drawable.play_fill, button())
        App.tap(player, R.id.PPButton)
        assertTrue(audio.isPlaying)

        // Running past ten minutes ends the item: playback stops, the countdown resets to the full
        // length, and a tap plays it again.
        App.idle(600_000)
        assertFalse(audio.isPlaying)
        assertEquals("10 Minutes", text(R.id.CDButton))
        assertEquals(R.drawable.play_fill, button())
        App.tap(player, R.id.PPButton)
        assertTrue(audio.isPlaying)
        assertEquals(R.drawable.pause_fill, button())

        screen.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(audio).state)
    }

    @Test
    fun seeksFromTheBarButNotBeforeTheIntroAndSetsTheVolume() {
        val audio = play(1)
        // Body Scan starts past its intro at 4070 ms. Dragging to the bar's start is held at that
        // point.
        assertEquals(4070, audio.currentPosition)
        val bar = player.findViewById<SeekBar>(R.id.audioSeekBar)
        App.drag(bar, 0f)
        assertEquals(4070, bar.progress)
        assertEquals(4070, audio.currentPosition)
        App.drag(bar, 0.5f)
        assertEquals(bar.progress, audio.currentPosition)
        // Half the bar lands near 300 s of the 600 s source. The tolerance allows for how the
        // touch position maps to progress.
        assertEquals(300_000.0, audio.currentPosition.toDouble(), 20_000.0)

        val volume = player.findViewById<SeekBar>(R.id.volumeSeekBar)
        App.drag(volume, 0.4f)
        assertEquals(40f, volume.progress.toFloat(), 2f)
        // A volume progress near 40 of 100 reaches the player as the same fraction.
        assertEquals(volume.progress / 100f, shadowOf(audio).leftVolume, 0.001f)
    }

    @Test
    fun withoutANetworkATapOnlyTellsSoAndShareOpensTheChooser() {
        open(0)
        val network = player.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the tap shows "No Internet!" and makes no player.
        shadowOf(network).setActiveNetworkInfo(null)
        App.tap(player, R.id.PPButton)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("No Internet!", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
        assertTrue(App.players.isEmpty())
        assertEquals(R.drawable.play_fill, button())

        player.findViewById<Button>(R.id.share).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(player).nextStartedActivity.action)
    }

    @Test
    fun aCallPausesPlaybackUntilItEndsButKeepsAPauseByTheUser() {
        val audio = play(0)
        // The call is fired on the TelephonyManager held in the service's mgr field.
        val phone = PlayerService.getInstance(player).mgr!!
        App.call(phone, CALL_STATE_OFFHOOK)
        assertFalse(audio.isPlaying)
        App.call(phone, CALL_STATE_IDLE)
        assertTrue(audio.isPlaying)
        // After the user pauses, a call that ends must leave playback paused.
        App.tap(player, R.id.PPButton)
        App.call(phone, CALL_STATE_RINGING)
        App.call(phone, CALL_STATE_IDLE)
        assertFalse(audio.isPlaying)
    }

    @Test
    fun aSecondItemHasOneProgressLoopThatPauseStops() {
        play(0)
        screen.pause().stop().destroy()
        // The second item plays before the first screen's queued update falls due, so a leftover
        // loop would still run into the counted window.
        play(1) // before the update that its screen queued on resume is due
        var updates = 0
        PlayerService.getInstance(player).addCallback(object : PlayerService.StreamAudioPlayerCallback {
            override fun updateInfo(time: String, cD: Long, tD: Long) { updates++ }
            override fun playerProgress(offsetInMilliseconds: Long, percent: Float) {}
            override fun itemComplete() {}
            override fun playerPrepared() {}
            override fun playerError() {}
        })
        App.tap(player, R.id.PPButton)
        App.idle(0)
        // After pausing, 2 s of looper time must bring no updateInfo call from either item.
        updates = 0
        App.idle(2_000)
        assertEquals(0, updates)
    }
}
