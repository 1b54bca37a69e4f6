/*
 * Shows a full-screen list of meditations loaded from a bundled JSON asset. onCreate parses the
 * asset into the shared Constants.meditations list, then binds the views and hands that list to a
 * MeditationAdapter in a single-column grid, and finally masks the header image. The order
 * matters: the adapter reads the list with !!, and header_iv is only assigned inside setupAdapter,
 * so the mask call has to come after both.
 */
package com.tallerex.meditation.activities

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallerex.meditation.R
import com.tallerex.meditation.adapters.MeditationAdapter
import com.tallerex.meditation.models.Meditation
import com.tallerex.meditation.utils.Constants
import com.tallerex.meditation.utils.StatusBar
import com.tallerex.meditation.utils.Utils
import org.json.JSONArray

class MeditationActivity : AppCompatActivity() {

    private var meditationsAdapters: MeditationAdapter? = null
    private var recyclerView: RecyclerView? = null
    private lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Lateinit and assigned only in setupAdapter, so reading it before that call throws.
     */
    private lateinit var header_iv: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_meditation)

        StatusBar.changeStatusBarColor(this, "#5082f6")
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN)
        getActionBar()?.hide()

        // Must run before setupAdapter, which dereferences Constants.meditations with !!.
        fetchMeditations()
        setupAdapter()

        Utils.applyMaskToHeader(this, header_iv, R.drawable.meditation_header)
    }

    override fun onResume() {
        super.onResume()
        // Set again on each resume so the window goes back to fullscreen when the activity returns
        // to the foreground.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    private fun fetchMeditations() {
        val json: String?
        try {
            val inputStream = assets.open("meditation.json")
            json = inputStream.bufferedReader().use { it.readText() }
        } catch (e: Error) {
            Log.e("Error", e.toString())
            return
        }

        try {
            val jsonArray = JSONArray(json)

            // Replaced with a fresh list on every parse, so recreating the activity does not
            // append duplicate entries to the shared list.
            Constants.meditations = ArrayList()

            val len = jsonArray.length()

            for (i in 0 until len) {
                val jObj = jsonArray.getJSONObject(i)

                val  id = jObj.getString("id")
                val name = jObj.getString("name")
                val demoSoundUrl = jObj.getString("demo_sound_url")
                val imageUrl = jObj.getString("image_url")
                // The optional fields fall back to defaults through optString and optBoolean,
                // while the keys read with getString, getBoolean and getDouble are required and
                // make the parse throw when absent.
                val tag = jObj.optString("tag")
                val description = jObj.optString("description")
                val isPremium = jObj.getBoolean("is_premium")
                val hasStart = jObj.getBoolean("has_start")
                val isNew = jObj.optBoolean("is_new")
                val duration = jObj.getDouble("duration")

                Constants.meditations!!.add(Meditation(id, name, demoSoundUrl, imageUrl, tag, description, isPremium, hasStart, isNew, duration))
            }
        } catch (e: Error) {
            Log.e("Error", e.toString())
        }
    }

    private fun setupAdapter() {
        header_iv = findViewById(R.id.header_iv)
        recyclerView = findViewById(R.id.recycler_view)
        // A span count of 1 with vertical orientation lays the items out as a one-column list.
        gridLayoutManager=GridLayoutManager(applicationContext,1,GridLayoutManager.VERTICAL,false);
        recyclerView?.setLayoutManager(gridLayoutManager)
        recyclerView?.setHasFixedSize(false)
        meditationsAdapters = MeditationAdapter(this, Constants.meditations!!)
        recyclerView?.setAdapter(meditationsAdapters)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
