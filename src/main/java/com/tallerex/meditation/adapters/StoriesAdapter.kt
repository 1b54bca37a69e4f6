/*
 * Shows a list of Stories as tappable cards and opens a player screen for the tapped story. Each
 * card's height comes from half the list's measured width plus a fixed extra. Binding fills the
 * title and a cropped cover, and builds a caption from the duration and the category. On a tap,
 * the playlist URL picks the HLS or regular player, and the story goes along as JSON under
 * "storyItem", a different key from the one meditations use.
 */
package com.tallerex.meditation.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.tallerex.meditation.R
import com.tallerex.meditation.activities.M3u8PlayerActivity
import com.tallerex.meditation.activities.PlayerActivity
import com.tallerex.meditation.models.Stories

class StoriesAdapter(var context: Activity, var arrayList: ArrayList<Stories>) : RecyclerView.Adapter<StoriesAdapter.ItemHolder>() {

    private var fragmentManager: FragmentManager? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        var view = LayoutInflater.from(parent.context).inflate(R.layout.items_sstories_layout, parent, false)
        var layoutParams = view.layoutParams
        // measuredWidth / 2 is integer division, done before the scaling: a width of 1001 gives
        // 500, then 300.0 + 78 = 378 px.
        layoutParams.height = (((parent.measuredWidth / 2) * .6) + 78).toInt()
        view.layoutParams = layoutParams
        return ItemHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        var stories = arrayList.get(position)
        holder.titleLabel.text = stories.title
        Picasso.get().load(stories.cover).resize(600, 600).centerCrop().into(holder.coverImageView)
        // Drops the "story_category_" prefix and upper-cases the rest, e.g. "story_category_calm"
        // becomes "CALM".
        var type = stories.story_category.replace("story_category_", "").uppercase()
        // The duration is divided by 60 and truncated, e.g. 630.0 gives 10, so the caption reads
        // "10 MIN . CALM".
        holder.durationLabel.text = (((stories.duration/60).toInt()).toString() + " MIN . " + type)

          holder.parentLayout.setOnClickListener({
              var intent: Intent
              // HLS streams are played by the m3u8 player
              if(stories.playlist.lowercase().contains("m3u8")){
                  intent = Intent(context , M3u8PlayerActivity::class.java)
              }
              else{
                  intent = Intent(context , PlayerActivity::class.java)
              }
            // Players get a story under "storyItem" and a meditation under "meditationItem", so
            // the key tells which kind of item was sent.
            intent.putExtra("storyItem" , Gson().toJson(stories))
              context.startActivity(intent)
        })



    }


    /**
     * Caches the card's child views once, when the card is created; the layout must contain all
     * four ids.
     */
    class ItemHolder : RecyclerView.ViewHolder {

        var coverImageView: ImageView
        var titleLabel: TextView
        var durationLabel: TextView
        var parentLayout: LinearLayout


        constructor(itemView: View) : super(itemView) {
            coverImageView = itemView.findViewById(R.id.coverImageView)
            titleLabel = itemView.findViewById(R.id.titleLabel)
            durationLabel = itemView.findViewById(R.id.durationLabel)

            parentLayout = itemView.findViewById(R.id.parentLayout)
        }
    }
}
