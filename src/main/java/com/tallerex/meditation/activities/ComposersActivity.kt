/*
 * The activity loads composer entries from the bundled sounds.json asset into Constants.composers,
 * shows them in a horizontal grid through ComposerAdapter, and drives a footer and a mixer dialog
 * from MultiplayerService.playingComposers, a map keyed by demo sound URL. Views and adapters live
 * in the companion so that MixerAdapter and other callers of updateMixer can reach them without an
 * activity instance. initViews must run before updateMixer or footerVisibility touch the lateinit
 * views, and showMixerAlert must run before stopItem, which dismisses mixerAlertDialog.
 * updateMixer refreshes the count badge, the footer and the mixer rows in that order.
 */
package com.tallerex.meditation.activities

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.tallerex.meditation.R
import com.tallerex.meditation.adapters.ComposerAdapter
import com.tallerex.meditation.models.Composer
import com.tallerex.meditation.service.JSONService
import com.tallerex.meditation.service.MultiplayerService
import com.tallerex.meditation.service.PlayerInfo
import com.tallerex.meditation.utils.Constants
import com.tallerex.meditation.utils.StatusBar
import java.io.BufferedReader
import org.json.JSONArray

class ComposersActivity : AppCompatActivity() {
    /**
     * Companion fields outlive any single activity instance, so each onCreate overwrites context
     * and the view references with those of the newest activity.
     */
    companion object{
        var composerAdapters: ComposerAdapter? = null
        private lateinit var mixerAlertDialog: AlertDialog
        private lateinit var mixerCountLabel: TextView
        private lateinit var mixerButton: Button
        private lateinit var favouriteButton: Button
        private lateinit var playPauseButton: Button
        private lateinit var clearButton: Button
        private lateinit var tapLabel: TextView
        private lateinit var mixerListView: ListView
        private var mixerAdapters: MixerAdapter? = null
        lateinit var context: Context

        /**
         * These are the rows shown in the mixer dialog; updateMixerTableView rebuilds the list,
         * and MixerAdapter.getCount and getView read it.
         */
        var playingComposersMixer: MutableList<Composer> = mutableListOf()

        /**
         * An empty map only hides the badge here; the mixer button stays visible but is dimmed and
         * disabled by footerVisibility. With three playing sounds the badge reads "3".
         */
        fun updateMixer() {
            if (MultiplayerService.playingComposers.isEmpty()){
                mixerCountLabel.visibility = View.INVISIBLE
            } else {
                mixerCountLabel.text = MultiplayerService.playingComposers.size.toString()
                mixerButton.visibility = View.VISIBLE
                mixerCountLabel.visibility = View.VISIBLE
            }
            footerVisibility()
            updateMixerTableView()
        }

        /**
         * An empty map dims the mixer, favourite and clear buttons to half alpha and disables
         * them, hides play/pause and shows the tap hint; a non-empty map reverses all of these.
         */
        private fun footerVisibility() {
            if (MultiplayerService.playingComposers.isEmpty()) {
                mixerButton.alpha = 0.5f
                favouriteButton.alpha = 0.5f
                clearButton.alpha = 0.5f
                mixerButton.isEnabled = false
                favouriteButton.isEnabled = false
                clearButton.isEnabled = false
                playPauseButton.visibility = View.INVISIBLE
                tapLabel.visibility = View.VISIBLE
            } else {
                mixerButton.setAlpha(1.0f)
                favouriteButton.setAlpha(1.0f)
                clearButton.setAlpha(1.0f)
                mixerButton.isEnabled = true
                favouriteButton.isEnabled = true
                clearButton.isEnabled = true
                playPauseButton.visibility = View.VISIBLE
                tapLabel.visibility = View.INVISIBLE
            }
        }

        /**
         * Rebuilds the mixer rows by matching each playing key against demo_sound_url. Rows follow
         * the map's entry order. A playing URL with no matching composer adds no row.
         */
        fun updateMixerTableView(){
            // Clearing first drops rows for sounds that have stopped since the last rebuild.
            playingComposersMixer.clear()
            for ((key, value) in MultiplayerService.playingComposers.entries) {
                Constants.composers?.let {
                    // Every composer whose URL matches is added, so two composers sharing one URL
                    // both get a row.
                    for (c in it){
                        if (c.demo_sound_url == key){
                            playingComposersMixer.add(c)
                        }
                    }
                }
            }
            // This stays null until the mixer dialog has been opened once, so before that the call
            // does nothing.
            mixerAdapters?.notifyDataSetChanged()
        }
    }

    /**
     * getView inflates rows with the companion's context, which onCreate sets.
     */
    private class MixerAdapter(context: Context): BaseAdapter(){

        override fun getItem(position: Int): Any {
            return "TEST"
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * The row count follows playingComposersMixer, so it stays in step as long as
         * updateMixerTableView runs before notifyDataSetChanged.
         */
        override fun getCount(): Int {
           return playingComposersMixer.size
        }

        /**
         * This returns without stopping anything when the composer list is null or empty.
         * Otherwise, for each entry equal to item that is chosen, it clears isChosen and writes
         * item back at that index. It then stops the sound by URL, rebuilds the footer and rows
         * through updateMixer, and redraws the grid.
         */
        fun stopItem(item: Composer){
            if (Constants.composers == null || Constants.composers!!.isEmpty()) return

            Constants.composers?.let {
                for (composer in it) {
                    if (composer == item){
                        Log.i("MixerAdapter", ":  ${composer.name} : ${item.name}")
                        if (composer.isChosen != null && composer.isChosen!!){
                            // indexOf gives the first equal entry; the fallback of 0 applies only
                            // when the list is null.
                            val index = Constants.composers?.indexOf(composer) ?: 0
                            item.isChosen = false
                            Constants.composers!![index].isChosen = false
                            Constants.composers!![index] = item
                        }
                    }
                }
            }

            MultiplayerService.stopSound(item.demo_sound_url)
            updateMixer()
            composerAdapters!!.notifyDataSetChanged()

            // updateMixer has just rebuilt playingComposersMixer, so an empty list here means the
            // last row was removed, and the dialog closes.
            if (playingComposersMixer.isEmpty()){
                mixerAlertDialog.dismiss()
            }
        }

        /**
         * A new row is inflated on every call, and the seek bar and delete listeners are bound to
         * this position's composer.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val v = LayoutInflater.from(context).inflate(R.layout.items_mixer_layout, parent, false)
            val composerImage = v.findViewById<ImageView>(R.id.composerImageView)
            val composerName = v.findViewById<TextView>(R.id.composerName)
            val composerVolume = v.findViewById<SeekBar>(R.id.volumeSeekBar)
            val deleteComposerBtn = v.findViewById<Button>(R.id.deleteComposerBtn)
            val composer = playingComposersMixer[position]

            Picasso.get().load(composer.image_url).into(composerImage)
            composerName.text = composer.name

            val playerInfo = MultiplayerService.playingComposers[composer.demo_sound_url]
            // The stored volume runs from 0 to 1 and the bar from 0 to 100. A volume of 0.37 gives
            // progress 37, and a URL with no PlayerInfo shows 50.
            val composerVolumeInt = playerInfo?.volume ?: 0.5f
            composerVolume.progress = (composerVolumeInt * 100).toInt()

            composerVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    var progress = progress
                    // Only user drags are clamped, so a drag to 0 snaps back to 1 and sets the
                    // volume to 0.01.
                    if (fromUser && progress < 1){
                        seekBar?.progress = 1
                        progress = 1
                    }
                    val number = progress.toFloat() / 100
                    // The same value goes to the left and right channels. It is also stored on
                    // PlayerInfo so that reopening the dialog restores the bar position.
                    MultiplayerService.playingComposers[composer.demo_sound_url]?.player?.setVolume(number, number)
                    MultiplayerService.playingComposers[composer.demo_sound_url]?.volume = number
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {

                }

            })

            deleteComposerBtn.setOnClickListener { stopItem(composer) }

            return v
        }

    }

    private var recyclerView: RecyclerView? = null
    private var gridLayoutManager: GridLayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_composers)
        StatusBar.changeStatusBarColor(this, "#03174C")
        // The fullscreen flag is set here and again on every resume.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        actionBar?.hide()
        // context is assigned before initViews and any dialog code, because the companion's
        // builders and MixerAdapter read it.
        context = this
        initViews()
        // This must run before setupComposers, which shows Constants.composers, or no cells when the
        // list could not be read.
        fetchComposers()
        setupComposers()
    }

    private fun initViews(){
        mixerCountLabel = findViewById(R.id.mixerCountLabel)
        mixerButton = findViewById(R.id.mixerButton)
        favouriteButton = findViewById(R.id.favouriteButton)
        playPauseButton = findViewById(R.id.playPauseButton)
        clearButton = findViewById(R.id.clearButton)
        tapLabel = findViewById(R.id.tap_on_sound)
        // These values are pixel offsets that move the badge 42 left and 30 up from its laid-out
        // position.
        mixerCountLabel.translationX = -42f
        mixerCountLabel.translationY = -30f
        // The playing map lives in MultiplayerService, so the footer starts out matching whatever
        // is already playing.
        footerVisibility()
    }

    override fun onResume() {
        super.onResume()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    /**
     * A new adapter is bound to the freshly inflated list view each time the dialog opens;
     * mixerListView must already be assigned.
     */
    private fun setupMixerListView(){
        mixerAdapters = MixerAdapter(this)
        mixerListView.adapter = mixerAdapters
    }

    /**
     * The View parameter fits the signature that Android's XML onClick attribute requires. Sounds
     * are cleared only when Yes is chosen.
     */
    fun clearAllButtonAction(view: View) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Are you sure ?")
        builder.setMessage("This will clear all your currenty enabled sounds.")

        // OK Action
        builder.setPositiveButton(R.string.yes){ dialog, which ->
            clearAllSounds()
            dialog.dismiss()
        }

        // No Action
        builder.setNegativeButton(R.string.no){ dialog, which ->
            dialog.dismiss()
        }

        builder.show()
    }

    /**
     * This resets isChosen on each chosen composer and then stops every sound through the service
     * with an empty completion callback.
     */
    private fun clearAllSounds(){
        Constants.composers?.let {
            for (composer in it){
                if (composer.isChosen != null && composer.isChosen!!){
                    // With equal duplicates, indexOf returns the first one, so that entry's flag
                    // is the one cleared.
                    val index = Constants.composers?.indexOf(composer) ?: 0
                    Constants.composers!![index].isChosen = false
                }
            }
        }
        MultiplayerService.stopAllSounds {  }
    }

    override fun onDestroy() {
        // Stopping before super means leaving the activity silences all playback.
        MultiplayerService.stopAllSounds { }
        super.onDestroy()
    }

    /**
     * The current set of playing sounds is saved through JSONService only when at least one sound
     * is playing.
     */
    fun favouriteButtonAction(view: View) {
        if (!MultiplayerService.playingComposers.isEmpty()){
            JSONService.savePlayingComposersIntoFavourite("Test Name")
        }
    }

    fun playPauseButton(view: View) {
        // The icon is picked from the state before toggling: when sounds are paused, they are
        // about to resume, so the pause icon is shown.
        if (MultiplayerService.composersState == MultiplayerService.ComposersState.arePaused) {
            playPauseButton.setBackgroundResource(R.drawable.pause_stroke)
        } else {
            playPauseButton.setBackgroundResource(R.drawable.play_stroke)
        }
        MultiplayerService.playPauseComposers()
    }

    fun mixerHasBeenTapped(view: View){
        showMixerAlert()
    }

    /**
     * mixerListView is assigned before setupMixerListView reads it, and mixerAlertDialog is stored
     * from show() because stopItem later dismisses it. Both dialog buttons only close it.
     */
    private fun showMixerAlert() {
        val mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_mixer, null)
        //AlertDialogBuilder
        val mBuilder = AlertDialog.Builder(this).setView(mDialogView)
        // get views
        mixerListView = mDialogView.findViewById(R.id.mixer_list_view)
        setupMixerListView()
        //show dialog
        mixerAlertDialog = mBuilder.show()

        mDialogView.findViewById<Button>(R.id.done).setOnClickListener {
            mixerAlertDialog.dismiss()
        }

        mDialogView.findViewById<Button>(R.id.save).setOnClickListener {
            mixerAlertDialog.dismiss()
        }
    }

    /**
     * The list is replaced only after the text parses as a JSON array. If parsing fails, the
     * earlier value stays. If item 3 lacks a required string key, getString throws and the new
     * list keeps items 0 to 2.
     */
    private fun fetchComposers(){
        try {
            val bufferedReader: BufferedReader = assets.open("sounds.json").bufferedReader()
            val jsonString = bufferedReader.use { it.readText() }

            val jsonArray = JSONArray(jsonString)

            Constants.composers = ArrayList<Composer>()

            for(i in 0 until jsonArray.length()){
                val composer = jsonArray.getJSONObject(i)
                val id = composer.getString("id")
                val name = composer.getString("name")
                val demoUrl = composer.getString("demo_sound_url")
                val imageUrl = composer.getString("image_url")
                val subTitle = composer.getString("sub_title")
                val description = composer.getString("description")
                val descriptionAuthor = composer.getString("description_author")
                val maskColor = composer.getString("mask_color")
                // optBoolean yields false when the key is absent, unlike the getString keys above.
                val isPremium = composer.optBoolean("is_premium")
                val isNew = composer.optBoolean("is_new")

                Constants.composers!! += Composer(
                    id,
                    name,
                    demoUrl,
                    imageUrl,
                    subTitle,
                    description,
                    descriptionAuthor,
                    maskColor,
                    isPremium,
                    isNew,
                    false,
                    0.5
                );
            }

        } catch (e: Exception){
            Log.e("Error", e.toString())
        }
    }

    private fun setupComposers(){
        /**
         * Manage Recycler view
         */
        recyclerView = findViewById(R.id.recycler_view_item)
        // With horizontal orientation, the span count of 4 sets the number of rows, and the grid
        // scrolls sideways.
        gridLayoutManager = GridLayoutManager(this.applicationContext, 4, RecyclerView.HORIZONTAL,false)
        recyclerView?.layoutManager = gridLayoutManager
        recyclerView?.setHasFixedSize(true)
        composerAdapters = ComposerAdapter(
            this.applicationContext,
            Constants.composers ?: ArrayList()
        )
        recyclerView?.adapter = composerAdapters
    }
}
