/*
 * Tests for the meditations list (menu tag "2") and the sleep-stories grid (tag "3"): row text,
 * layout, and which player activity a tapped row starts, with the item passed as JSON in the
 * intent.
 */
package com.tallerex.meditation

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.tallerex.meditation.activities.M3u8PlayerActivity
import com.tallerex.meditation.activities.PlayerActivity
import com.tallerex.meditation.models.Meditation
import com.tallerex.meditation.models.Stories
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    private fun row(list: RecyclerView, index: Int, id: Int) = App.row(list, index).findViewById<TextView>(id).text.toString()

    /** Taps row [index]; returns the player it opened and the item it handed over under [key]. */
    private fun tap(screen: Activity, list: RecyclerView, index: Int, key: String): Pair<String, String> {
        App.row(list, index).performClick()
        // Only the started intent is read; the player activity itself is never built here.
        val intent = shadowOf(screen).nextStartedActivity
        return intent.component!!.className to intent.getStringExtra(key)!!
    }

    @Test
    fun meditationsListUnderTheMaskedHeaderOpensTheRightPlayer() {
        val screen = App.screen("2").get()
        // The cast fails the test unless the header shows a BitmapDrawable; its width is expected
        // to be 120 px.
        val header = screen.findViewById<ImageView>(R.id.header_iv).drawable as BitmapDrawable
        assertEquals(120, header.bitmap.width)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("Morning Calm", row(list, 0, R.id.titleLabel))
        assertEquals("Ten minutes to start the day.", row(list, 0, R.id.descriptionLabel))
        // Row 1 shows an empty description, not a placeholder.
        assertEquals("", row(list, 1, R.id.descriptionLabel))

        // Row 1 opens PlayerActivity, while row 2, whose source is an HLS playlist in the assets,
        // opens M3u8PlayerActivity. Both hand over the Meditation as JSON under "meditationItem".
        val (player, json) = tap(screen, list, 1, "meditationItem")
        assertEquals(PlayerActivity::class.java.name, player)
        assertEquals("Body Scan", Gson().fromJson(json, Meditation::class.java).name)
        val (stream, streamJson) = tap(screen, list, 2, "meditationItem")
        assertEquals(M3u8PlayerActivity::class.java.name, stream)
        assertEquals("asset:///stream/calm.m3u8", Gson().fromJson(streamJson, Meditation::class.java).demo_sound_url)
    }

    @Test
    fun sleepStoriesGridShowsLengthAndCategoryAndOpensTheRightPlayer() {
        val screen = App.screen("3").get()
        val grid = screen.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(3, grid.adapter!!.itemCount)
        assertEquals("The Quiet Lake", row(grid, 0, R.id.titleLabel))
        // The label is expected as whole minutes, " MIN . ", then the category in upper case.
        assertEquals("25 MIN . NATURE", row(grid, 0, R.id.durationLabel))
        assertEquals("1 MIN . TRAVEL", row(grid, 1, R.id.durationLabel))

        val (player, json) = tap(screen, grid, 0, "storyItem")
        assertEquals(PlayerActivity::class.java.name, player)
        assertEquals("The Quiet Lake", Gson().fromJson(json, Stories::class.java).title)
        // Row 1 opens the stream player instead, under the same "storyItem" key.
        assertEquals(M3u8PlayerActivity::class.java.name, tap(screen, grid, 1, "storyItem").first)
    }
}
