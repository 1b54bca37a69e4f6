/*
 * Shows sleep stories in a two-column grid. onCreate styles the status bar and the window, then
 * parses the bundled stories.json asset into the shared Constants.stories list. It then binds that
 * list to a StoriesAdapter on the RecyclerView. Every creation of the activity replaces
 * Constants.stories with a newly parsed list, so later readers of that field see this load.
 */
package com.tallerex.meditation.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallerex.meditation.R
import com.tallerex.meditation.adapters.StoriesAdapter
import com.tallerex.meditation.models.Stories
import com.tallerex.meditation.utils.Constants
import com.tallerex.meditation.utils.StatusBar
import org.json.JSONArray

class SleepStoriesActivity : AppCompatActivity()  {

    private var recyclerView : RecyclerView? = null
    private var gridLayoutManager : GridLayoutManager? = null
    private var storiesAdapters: StoriesAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_stories)
        StatusBar.changeStatusBarColor(this, "#5082f6")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        // fetchStories must run before setupAdapter, because setupAdapter dereferences
        // Constants.stories with !!.
        fetchStories()

        setupAdapter()

    }

    private fun setupAdapter(){
        recyclerView = findViewById(R.id.recycler_view)

        // Two columns, vertical scrolling, not reversed: positions 0 and 1 share the first row, 2
        // and 3 the second, and so on.
        gridLayoutManager = GridLayoutManager(applicationContext ,2,GridLayoutManager.VERTICAL,false)
        recyclerView?.layoutManager = gridLayoutManager
        // false tells the RecyclerView that its own size may change with the adapter contents, so
        // it remeasures itself when items change.
        recyclerView?.setHasFixedSize(false)

        // The adapter is given the list object held in Constants itself; no copy is made here.
        storiesAdapters = StoriesAdapter(this, Constants.stories!!)
        recyclerView?.adapter = storiesAdapters

    }

    private fun fetchStories() {

        try {
            // load JSON file
            val jsonString = assets.open("stories.json").bufferedReader().use { it.readText() }

            // get JSON array from file
            val jsonArray = JSONArray(jsonString)

            // A new list replaces any earlier one, so recreating the activity does not append a
            // second set of stories.
            Constants.stories = ArrayList()

            // loop from 0 to total size of json array
            for (j in 0 until jsonArray.length()) {
                // get JSON object from JSON array
                val jsonObject = jsonArray.getJSONObject(j)

                // Every field except is_new is read with a get call, which throws if the key is
                // absent or has the wrong type. optBoolean for is_new yields false when the key is
                // missing.
                val id = jsonObject.getString("_id")
                val title = jsonObject.getString("title")
                val cover = jsonObject.getString("cover")
                val storyCategory = jsonObject.getString("story_category")
                val playlist = jsonObject.getString("playlist")
                val isPremium = jsonObject.getBoolean("is_premium")
                val hasStart = jsonObject.getBoolean("has_start")
                val isNew = jsonObject.optBoolean("is_new")
                val duration = jsonObject.getDouble("duration")

                //add story object to stories array
                Constants.stories!!.add(
                    Stories(id, title, cover, storyCategory, playlist, isPremium, hasStart, isNew, duration)
                )

            }

        } catch (e: Error) {
            Log.e("Error", e.toString())
        }

    }

    override fun onResume() {
        super.onResume()

        // The flag is set again on each resume so the fullscreen look from onCreate applies
        // whenever the activity returns to the foreground.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

    }

    override fun onDestroy() {
        super.onDestroy()

    }
}
