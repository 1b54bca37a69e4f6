/*
 * Robolectric tests of the composers screen, opened through bottom-menu tag "1". Tapping grid
 * cells starts and stops looping sounds, the mixer dialog sets volumes and removes sounds, clear
 * and play/pause act on all of them, and favourites persist. Tests compare the players recorded in
 * App.players with the keys of MultiplayerService.playingComposers after each step.
 */
package com.tallerex.meditation

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.media.MediaPlayer
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallerex.meditation.service.JSONService
import com.tallerex.meditation.service.MultiplayerService
import com.tallerex.meditation.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class ComposersTest {
    private lateinit var screen: ActivityController<Activity>
    private val composers get() = screen.get()

    @Before
    fun openComposers() {
        screen = App.screen("1")
    }

    /** Taps the grid's cell [index]; returns the player of its sound once the device has prepared it. */
    private fun tapSound(index: Int): MediaPlayer? {
        val cell = App.row(composers.findViewById(R.id.recycler_view_item), index)
        // Counting players before the tap lets the helper return only one made by this tap. A tap
        // that stops a sound or is refused makes none, so the helper yields null; singleOrNull
        // also yields null if several appeared.
        val made = App.players.size
        assertTrue(cell.performClick())
        // Advancing the main looper lets work posted by the tap run before players are counted.
        App.idle(100)
        return App.players.drop(made).singleOrNull()
    }

    /**
     * ShadowMediaPlayer reaches END once release() is called, so this tells whether the screen
     * released the player.
     */
    private fun released(player: MediaPlayer) = shadowOf(player).state == ShadowMediaPlayer.State.END

    private fun view(id: Int) = composers.findViewById<View>(id)
    /**
     * A hidden badge reads as "", so tests never see stale text left in it.
     */
    private fun badge() = (view(R.id.mixerCountLabel) as TextView).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    private fun playing() = MultiplayerService.playingComposers.keys

    @Test
    fun gridPlaysATappedSoundInALoopUntilTappedAgainUpToTen() {
        val grid = composers.findViewById<RecyclerView>(R.id.recycler_view_item)
        // The grid is expected to hold twelve items, laid out horizontally four rows tall. Item 10
        // shows the premium mark, item 11 the new mark, and item 0 keeps its premium mark
        // INVISIBLE.
        assertEquals(12, grid.adapter!!.itemCount)
        assertEquals(RecyclerView.HORIZONTAL, (grid.layoutManager as GridLayoutManager).orientation)
        assertEquals(4, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(View.VISIBLE, App.row(grid, 10).findViewById<View>(R.id.premiumImageView).visibility)
        assertEquals(View.VISIBLE, App.row(grid, 11).findViewById<View>(R.id.newImageView).visibility)
        assertEquals(View.INVISIBLE, App.row(grid, 0).findViewById<View>(R.id.premiumImageView).visibility)
        val rain = tapSound(0)!!
        assertTrue(rain.isPlaying && rain.isLooping)
        assertEquals(setOf("rain"), playing())
        // A second tap on the same cell stops the sound, so no player is made and rain is
        // released.
        assertNull(tapSound(0))
        assertTrue(released(rain))
        assertTrue(playing().isEmpty())

        // Filling all maxComposersAllowed slots, ten per the next assertion, makes the next tap
        // show the "Clips Maximum" dialog instead of starting a player.
        for (i in 0 until Constants.maxComposersAllowed) tapSound(i)
        assertEquals(10, playing().size)
        assertNull(tapSound(10))
        assertEquals("Clips Maximum", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(10, playing().size)
    }

    @Test
    fun mixerCountsThePlayingSoundsAndSetsEachVolume() {
        assertEquals("", badge())
        // With nothing playing, the mixer, favourite and clear buttons are disabled; they enable
        // once a sound plays.
        for (id in listOf(R.id.mixerButton, R.id.favouriteButton, R.id.clearButton)) assertFalse(view(id).isEnabled)
        val rain = tapSound(0)!!
        val ocean = tapSound(1)!!
        assertEquals("2", badge())
        for (id in listOf(R.id.mixerButton, R.id.favouriteButton, R.id.clearButton)) assertTrue(view(id).isEnabled)

        App.tap(composers, R.id.mixerButton)
        App.idle(100)
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        val rows = dialog.findViewById<ListView>(R.id.mixer_list_view)
        assertEquals(2, rows.adapter.count)
        val rainRow = rows.getChildAt(0)
        assertEquals("Rain", rainRow.findViewById<TextView>(R.id.composerName).text)
        // Progress 35 out of 100 should reach the player as a left volume of 0.35.
        rainRow.findViewById<SeekBar>(R.id.volumeSeekBar).progress = 35
        assertEquals(0.35f, shadowOf(rain).leftVolume, 0.001f)
        rainRow.findViewById<Button>(R.id.deleteComposerBtn).performClick()
        assertTrue(released(rain))
        assertEquals("1", badge())
        // Deleting one of two sounds keeps the dialog open. The idle lets the list refresh before
        // row 0 is read again, and deleting the last sound closes the dialog.
        assertTrue(dialog.isShowing)
        App.idle(100)
        rows.getChildAt(0).findViewById<Button>(R.id.deleteComposerBtn).performClick()
        assertTrue(released(ocean))
        assertFalse(dialog.isShowing)
        assertEquals("", badge())

        tapSound(2)
        for (button in listOf(R.id.done, R.id.save)) {
            App.tap(composers, R.id.mixerButton)
            dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.findViewById<Button>(button).performClick()
            assertFalse(dialog.isShowing)
        }
    }

    @Test
    fun playPauseAllClearAllAfterYesAndLeavingStopEverySound() {
        val sounds = listOf(tapSound(0)!!, tapSound(1)!!)
        val button = view(R.id.playPauseButton)
        App.tap(composers, R.id.playPauseButton)
        assertTrue(sounds.none { it.isPlaying })
        assertEquals(R.drawable.play_stroke, shadowOf(button.background).createdFromResId)
        App.tap(composers, R.id.playPauseButton)
        assertTrue(sounds.all { it.isPlaying })
        assertEquals(R.drawable.pause_stroke, shadowOf(button.background).createdFromResId)

        // Clear asks first. The negative button leaves sounds playing, while the positive one
        // releases every player, unchooses every composer and disables clear.
        App.tap(composers, R.id.clearButton)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(sounds.all { it.isPlaying })
        App.tap(composers, R.id.clearButton)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        App.idle(100)
        assertTrue(sounds.all(::released))
        assertTrue(playing().isEmpty())
        assertTrue(Constants.composers!!.none { it.isChosen == true })
        assertEquals("", badge())
        assertFalse(view(R.id.clearButton).isEnabled)

        val left = tapSound(3)!!
        // Destroying the screen should release a sound still playing.
        screen.pause().stop().destroy()
        assertTrue(released(left))
        assertTrue(playing().isEmpty())
    }

    @Test
    fun favouriteKeepsThePlayingSoundsAndReadsThemBack() {
        var saved: List<String>? = null
        // The assertion right after expects the callback to have run already, starting from an
        // empty list.
        JSONService().getFavouriteComposers { list -> saved = list.map { it.name } }
        assertEquals(emptyList<String>(), saved)
        tapSound(2)
        tapSound(5)
        App.tap(composers, R.id.favouriteButton)
        // Favourites are read back after destroy, expected in the order the two cells were tapped.
        screen.pause().stop().destroy()

        JSONService().getFavouriteComposers { list -> saved = list.map { it.name } }
        assertEquals(listOf("Forest", "Birds"), saved)
    }
}
