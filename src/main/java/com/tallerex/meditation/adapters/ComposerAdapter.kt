/*
 * Binds Composer items to grid cells and turns each cell into an on/off toggle for the composer's
 * demo sound. A tap goes through checkForPlayFiles, which checks the Constants.maxComposersAllowed
 * cap against MultiplayerService.playingComposers. updateItem then flips isChosen in
 * Constants.composers and requests rebinds. Binding decides playback: setImageToCirculeImageView
 * reads isChosen and selectedCellItem, then plays the sound with a rotating ring, shows the
 * playing ring, or stops the sound. selectedCellItem and oldSelectedItem live in the companion
 * object, so every instance of the adapter shares them.
 */
package com.tallerex.meditation.adapters

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.tallerex.meditation.R
import com.tallerex.meditation.activities.ComposersActivity
import com.tallerex.meditation.models.Composer
import com.tallerex.meditation.service.MultiplayerService
import com.tallerex.meditation.service.PlayerInfo
import com.tallerex.meditation.service.PlayerState
import com.tallerex.meditation.utils.AnimationUtil
import com.tallerex.meditation.utils.Constants

class ComposerAdapter(var context: Context, var arrayList: ArrayList<Composer>) :
    RecyclerView.Adapter<ComposerAdapter.ItemHolder>() {

    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var composerImageView = itemView.findViewById<ImageView>(R.id.composerImageView)
        var composerNameLabel = itemView.findViewById<TextView>(R.id.composerNameLabel)
        var circularImage = itemView.findViewById<ImageView>(R.id.circularImage)
        var clearImage = itemView.findViewById<ImageView>(R.id.clearImage)
        var premiumImageView = itemView.findViewById<ImageView>(R.id.premiumImageView)
        var newImageView = itemView.findViewById<ImageView>(R.id.newImageView)
        var composerCellView =
            itemView.findViewById<RelativeLayout>(R.id.composerCellView)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ComposerAdapter.ItemHolder {

        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.items_composer_layout, parent, false)

        return ItemHolder(v)

    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {

        val composer = arrayList.get(position)
        // Each bind replaces the shared animationUtil field with a new instance, so the isRotating
        // checks below look at this instance only.
        animationUtil = AnimationUtil(context)

        setupComposerViewContent(composer, holder)

        // Cells start offset sideways: positions 0, 2, 4 at -60 px and positions 1, 3, 5 at +60
        // px.
        if (position % 2 == 0)
            holder.composerCellView.setTranslationX(-60F); //start position of even cells
        else
            holder.composerCellView.setTranslationX(60F); //start position of odd cells

        holder.circularImage.scaleX = 1.1f
        holder.circularImage.scaleY = 1.1f

        //Get composer image from url and setup
        val imageUrl = composer.image_url
        Picasso.get().load(imageUrl).placeholder(R.drawable.ic_launcher_round)
            .error(R.drawable.ic_launcher_round).into(holder.composerImageView)

        holder.composerCellView.setOnClickListener {
            checkForPlayFiles(composer, position)
        }

    }

    private fun setupComposerViewContent(composer: Composer, holder: ComposerAdapter.ItemHolder) {
        holder.composerNameLabel.text = composer.name

        if (composer.is_premium && !Constants.isContentPurchased) {
            holder.premiumImageView.visibility = View.VISIBLE
        } else
            holder.premiumImageView.visibility = View.INVISIBLE

        // When is_new is null, newImageView keeps whatever visibility the recycled holder already
        // had.
        if (composer.is_new != null) {
            val newFlag: Boolean = composer.is_new!!
            if (newFlag)
                holder.newImageView.visibility = View.VISIBLE
            else
                holder.newImageView.visibility = View.INVISIBLE
        }

        setImageToCirculeImageView(holder, composer)
    }

    private fun setImageToCirculeImageView(
        holder: ComposerAdapter.ItemHolder,
        composer: Composer
    ) {
        // Resets the close icon first, so a recycled holder that was showing it starts empty.
        holder.clearImage.setImageResource(0) //Clear clearImageView
        if (composer.isChosen != null && composer.isChosen!!) {
            // Only the most recently tapped composer gets the selected ring and may start
            // playback. Other chosen composers fall through to circular_playing.
            if (selectedCellItem?.id != null && selectedCellItem?.id.equals(composer.id)) {

                holder.circularImage.setImageResource(R.drawable.circular_is_selected)
                holder.clearImage.setImageResource(R.drawable.close_composer)

                //Check for player status
                val playerInfo: PlayerInfo? = MultiplayerService.playingComposers.get(composer.demo_sound_url)
                // If the sound is already playing, the code only makes sure the ring rotates and
                // returns, so no second playSound call starts.
                if (playerInfo?.state == PlayerState.isPlaying) {
                    holder.clearImage.setImageResource(R.drawable.close_composer)
                    if (animationUtil != null && !animationUtil!!.isRotating) {
                        animationUtil?.rotateImage(holder.circularImage)
                    }

                    return
                }

                MultiplayerService().playSound(context, composer.demo_sound_url, null, {
                    Log.i("TODO", "Hide indicator view")
                })
                if (animationUtil != null && !animationUtil!!.isRotating) {
                    animationUtil?.rotateImage(holder.circularImage)
                }

            } else {
                holder.circularImage.setImageResource(R.drawable.circular_playing)

            }
        } else {
            // For a composer that is not chosen, binding stops the rotation, clears the ring and
            // stops its sound. Rebinding a deselected cell is therefore what silences it.
            animationUtil?.stopRotatingImage()
            holder.circularImage.setImageResource(0)

            MultiplayerService.stopSound(composer.demo_sound_url)

        }
    }

    private fun checkForPlayFiles(composer: Composer, indexPar: Int?) {

        var index: Int = 0
        if (indexPar != null) {
            index = indexPar
        }

        // Example with a cap of 3: while two sounds play, any tap is accepted. While three play,
        // only a tap on a composer whose sound is playing or loading goes through, which toggles
        // it off. Any other tap shows the limit alert.
        if (MultiplayerService.playingComposers.size < Constants.maxComposersAllowed) {
            selectedCellItem = composer
            updateItem(index)
            oldSelectedItem = composer
            return
        }

        val playerInfo: PlayerInfo? = MultiplayerService.playingComposers.get(composer.demo_sound_url)
        // Check if currently playing
        if (playerInfo?.state == PlayerState.isPlaying || playerInfo?.state == PlayerState.isLoading) {
            selectedCellItem = composer
            updateItem(index)
            oldSelectedItem = composer
        } else {
            showMaximumLimitetAlert()
            return
        }
    }

    private fun showMaximumLimitetAlert() {
        // The dialog is built on ComposersActivity.context rather than on the adapter's own
        // context.
        val builder = AlertDialog.Builder(ComposersActivity.context)
        builder.setTitle("Clips Maximum")
        builder.setMessage("Sorry, you can only enable a maximum of ${Constants.maxComposersAllowed} audio clips at a time!")
        builder.setCancelable(true)
        builder.setNegativeButton(android.R.string.ok){ dialog, which ->
            dialog.dismiss()
        }
        builder.show()
    }

    //Common method to update arraylist item
    private fun updateItem(index: Int) {
        // Nothing changes when the shared list is null or empty. Otherwise the adapter position is
        // used as an index into Constants.composers, so that list must match arrayList's order.
        if (Constants.composers == null || Constants.composers!!.isEmpty())
            return

        var updateComposer = Constants.composers!!.get(index)

        if (updateComposer.isChosen != null) {
            // selectedCellItem already holds this tap and oldSelectedItem the previous one.
            // Tapping A twice goes null→true→false. Tapping A then B sets B to true and leaves A
            // true.
            if (selectedCellItem?.id == oldSelectedItem?.id) {
                val chosen = updateComposer.isChosen!!
                updateComposer.isChosen = !chosen
            } else
                updateComposer.isChosen = true
        } else {
            updateComposer.isChosen = true
        }

        Constants.composers!![index] = updateComposer

        notifyItemChanged(index)


        // Every chosen composer is rebound, not only the tapped one, so the others drop the
        // selected look and show circular_playing.
        for (compo in Constants.composers!!) {
            if (compo.isChosen != null && compo.isChosen == true)
                notifyItemChanged(Constants.composers!!.indexOf(compo))
        }
    }

    /**
     * These fields are shared by all instances of the adapter and persist after it is discarded.
     */
    companion object {
        var selectedCellItem: Composer? = null
        var oldSelectedItem: Composer? = null
    }

    private var animationUtil: AnimationUtil? = null

}
