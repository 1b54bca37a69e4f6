/*
 * Shows a list of Meditation items as tappable rows and opens a player screen for the tapped one.
 * Each row is inflated with a height tied to the list's measured width, then filled with the
 * title, a cropped cover image and the description. On a tap, the audio URL decides between the
 * HLS player and the regular player. The whole Meditation is passed to that player as JSON under
 * the "meditationItem" extra. Rows are read from arrayList by position, so the count and the
 * contents always come from the same list.
 */
package com.tallerex.meditation.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.tallerex.meditation.R
import com.tallerex.meditation.activities.M3u8PlayerActivity
import com.tallerex.meditation.activities.PlayerActivity
import com.tallerex.meditation.models.Meditation

class MeditationAdapter(var context: Activity, var arrayList: ArrayList<Meditation>) : RecyclerView.Adapter<MeditationAdapter.ItemHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        var view = LayoutInflater.from(parent.context).inflate(R.layout.items_meditation_layout, parent, false)
        var layoutParams = view.layoutParams
        // Row height is 60% of the parent's measured width, e.g. a width of 1000 px gives 600 px.
        layoutParams.height = ((parent.measuredWidth / 1) *.6).toInt()
        view.layoutParams = layoutParams
        return ItemHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        var meditation = arrayList.get(position)

        holder.titleLabel.text = meditation.name

        // Picasso scales and crops each cover to an 800x800 square before it is shown, whatever
        // the row's size.
        Picasso.get().load(meditation.image_url).resize(800, 800).centerCrop().into(holder.coverImageView)
        // A null description becomes an empty string, so a recycled holder never keeps the
        // previous row's text.
        holder.descriptionLabel.text = meditation.description ?: ""
        holder.parentLayout.setOnClickListener({

            var intent: Intent
            // HLS streams are played by the m3u8 player
            if(meditation.demo_sound_url.lowercase().contains("m3u8")){
                intent = Intent(context , M3u8PlayerActivity::class.java)
            }
            else{
                 intent = Intent(context , PlayerActivity::class.java)
            }
            // The full object is serialized with Gson, so the player gets every field, not just
            // the URL.
            intent.putExtra("meditationItem" , Gson().toJson(meditation))
            context.startActivity(intent)
        })



    }


    /**
     * Looks up the four child views once per inflated row, so binding does no repeated searches;
     * the row layout must contain all four ids.
     */
    class ItemHolder : RecyclerView.ViewHolder {

        var coverImageView: ImageView
        var titleLabel: TextView
        var descriptionLabel: TextView
        var parentLayout: RelativeLayout

        constructor(itemView: View) : super(itemView) {
            coverImageView = itemView.findViewById(R.id.coverImageView)
            titleLabel = itemView.findViewById(R.id.titleLabel)
            descriptionLabel = itemView.findViewById(R.id.descriptionLabel)
            parentLayout = itemView.findViewById(R.id.parentlayout)
        }
    }
}
