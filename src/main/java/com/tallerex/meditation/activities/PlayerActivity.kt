/*
 * Plays one meditation or story audio item through a shared PlayerService and mirrors its state on
 * screen. onCreate binds the views, decodes the item from a JSON intent extra with Gson, then gets
 * the service and registers a callback on it. The callback pushes playback time into the seek bar,
 * the labels and the countdown button. The play/pause button and showProgress both branch on the
 * static PlayerService.playerState, so the UI follows state held by the service rather than by
 * this activity. onResume posts the service's runnable on its handler and onPause removes it;
 * onDestroy stops and releases the player.
 */
package com.tallerex.meditation.activities

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.tallerex.meditation.R
import com.tallerex.meditation.models.Meditation
import com.tallerex.meditation.models.Stories
import com.tallerex.meditation.service.PlayerService
import com.tallerex.meditation.service.PlayerState
import com.tallerex.meditation.utils.AnimationUtil
import com.tallerex.meditation.utils.Constants
import com.tallerex.meditation.utils.Utils
import java.io.IOException
import java.util.concurrent.TimeUnit

class PlayerActivity : AppCompatActivity() {
    lateinit var coverImageView: ImageView
    lateinit var logoImageView: ImageView
    lateinit var CDButton: Button
    lateinit var PPButton: Button
    lateinit var descriptionLabel: TextView
    lateinit var titleLabel: TextView
    lateinit var cTimeLabel: TextView
    lateinit var tDurationLabel: TextView
    lateinit var audioSeekBar: SeekBar
    lateinit var volumeSeekBar: SeekBar
    lateinit var seekBar_layout: LinearLayout
    lateinit var volumeSeekBar_layout: LinearLayout

    /**
     * At most one of these drives the screen: when both extras are present, getIntents uses the
     * meditation and ignores the story.
     */
    private var meditationItem: Meditation? = null
    private var storyItem: Stories? = null
    private var pausedByCall = false
    /**
     * Copied from the item; passed to playItem and used by the audio seek bar listener to block
     * seeking before Constants.startDuration.
     */
    private var has_start = false
    private var animationUtil: AnimationUtil? = null

    private var audioPlayer: PlayerService? = null

    private var soundUrl: String = ""
    /**
     * The "N Minutes" label; the countdown button shows it before playback and again once playback
     * completes.
     */
    private var CDBText = ""

    private val streamAudioPlayerCallback: PlayerService.StreamAudioPlayerCallback = object : PlayerService.StreamAudioPlayerCallback{
        override fun playerPrepared() {
            show("BUFFERING COMPLETE......")
            showProgress(false)
        }

        // cD is the current position and tD the total length in milliseconds. Minutes come from
        // toMinutes, and seconds from total seconds minus whole minutes. For example, tD=185000
        // gives 3 minutes and 185-180=5 seconds, so "03:05 ". With cD=60000 the remaining 125000
        // gives "02:05 " and the button reads "-02:05 ".
        override fun updateInfo(time: String, cD: Long, tD: Long) {
            // toInt keeps only the low 32 bits, so lengths above Int.MAX_VALUE milliseconds would
            // wrap.
            audioSeekBar.max = tD.toInt()
            audioSeekBar.progress = cD.toInt()

            val tDuration = String.format("%02d:%02d ", TimeUnit.MILLISECONDS.toMinutes(tD), TimeUnit.MILLISECONDS.toSeconds(tD) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(tD)))
            val remaining: Long = tD - cD
            val cDuration = String.format("%02d:%02d ", TimeUnit.MILLISECONDS.toMinutes(remaining), TimeUnit.MILLISECONDS.toSeconds(remaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining)))
            cTimeLabel.text = time
            tDurationLabel.text = tDuration

            CDButton.text = "-$cDuration"
            // Once the service reports completion, the countdown just written is replaced by the
            // static minutes label.
            if (PlayerService.playerState == PlayerState.isCompleted) {
                CDButton.text = CDBText
            }
        }

        override fun playerProgress(offsetInMilliseconds: Long, percent: Float) {}

        override fun itemComplete() {
            CDButton.text = CDBText
            PPButton.setBackgroundResource(R.drawable.play_fill)
            show("FINISHED PLAYING......")
        }

        override fun playerError() {
            show("Error while playing......")
        }
    }

    /**
     * Declared inside the activity, so this extension is only callable here. It reports false when
     * there is no active network at all.
     */
    fun Context.isConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    /**
     * The order matters. initViews must assign the lateinit views before getIntents writes into
     * them, because reading an unassigned lateinit property throws. initPlayer's showProgress also
     * touches those views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // Reapplied in onResume, since the flag does not persist once the activity goes to the
        // background.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN

        actionBar?.hide()

        animationUtil = AnimationUtil(this)

        initViews()
        getIntents()
        initPlayer()
    }

    private fun getIntents() {
        val meditationIntent = intent.getStringExtra("meditationItem")
        val storyIntent = intent.getStringExtra("storyItem")
        if (meditationIntent != null) {
            meditationItem = Gson().fromJson(meditationIntent, Meditation::class.java)
        }
        if (storyIntent != null) {
            storyItem = Gson().fromJson(storyIntent, Stories::class.java)
        }
        // If neither extra decoded, the views and soundUrl keep their defaults.
        if (meditationItem != null) {
            Picasso.get().load(meditationItem!!.image_url).into(coverImageView)
            Picasso.get().load(meditationItem!!.image_url).resize(328, 328).centerCrop().into(logoImageView)

            titleLabel.text = meditationItem!!.name
            descriptionLabel.text = meditationItem!!.description
            // The duration is divided by 60 and truncated by toInt, so 630 gives "10 Minutes" and
            // 90 gives "1 Minutes".
            CDBText = "${(meditationItem!!.duration/60).toInt()} Minutes"
            soundUrl = meditationItem!!.demo_sound_url
            has_start = meditationItem!!.has_start

        } else if (storyItem != null) {
            Picasso.get().load(storyItem!!.cover).into(coverImageView)
            Picasso.get().load(storyItem!!.cover).resize(328, 328).centerCrop().into(logoImageView)

            titleLabel.text = storyItem!!.title
            descriptionLabel.text = storyItem!!.title
            CDBText = "${(storyItem!!.duration/60).toInt()} Minutes"
            soundUrl = storyItem!!.playlist
            has_start = storyItem!!.has_start
        }
        CDButton.text = CDBText
    }

    private fun initViews() {
        coverImageView = findViewById(R.id.coverImageView)
        logoImageView = findViewById(R.id.logoImageView)
        CDButton = findViewById(R.id.CDButton)
        PPButton = findViewById(R.id.PPButton)
        descriptionLabel = findViewById(R.id.descriptionLabel)
        titleLabel = findViewById(R.id.titleLabel)
        cTimeLabel = findViewById(R.id.cTimeLabel)
        tDurationLabel = findViewById(R.id.tDurationLabel)
        seekBar_layout = findViewById(R.id.seekBar_layout)
        volumeSeekBar_layout = findViewById(R.id.volumeSeekBar_layout)
        audioSeekBar = findViewById(R.id.audioSeekBar)
        volumeSeekBar = findViewById(R.id.volumeSeekBar)
        audioSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, i: Int, b: Boolean) {
                // Keep playback from being moved back before the intro offset
                if (has_start && i < Constants.startDuration && seekBar != null) {
                    seekBar.progress = Constants.startDuration
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            // The seek is sent only when the finger lifts, so dragging does not issue a seek for
            // every intermediate position.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar != null && audioPlayer != null) audioPlayer!!.seekAudioTo(seekBar.progress)
            }
        })
        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, i: Int, b: Boolean) {
                // b is the fromUser flag, so only user drags change the volume and programmatic
                // progress updates do not.
                if (b && seekBar != null) if (audioPlayer != null) audioPlayer!!.changeAudioVolume(i)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * With true, both seek bar layouts are hidden and a rotating loader replaces the play button.
     * With false, the rotation stops and the icon and seek bar visibility are chosen from the
     * service's current state.
     */
    fun showProgress(status: Boolean) {
        if (status) {
            seekBar_layout.visibility = View.INVISIBLE
            volumeSeekBar_layout.visibility = View.INVISIBLE
            PPButton.setBackgroundResource(R.drawable.play_loader)
            if (animationUtil != null) animationUtil!!.rotateImage(PPButton)
        } else {
            animationUtil?.stopRotatingImage()
            // Shown while playing or paused; any other state hides both seek bar layouts again.
            seekBar_layout.visibility = View.VISIBLE
            volumeSeekBar_layout.visibility = View.VISIBLE
            if (PlayerService.playerState == PlayerState.isPlaying) {
                PPButton.setBackgroundResource(R.drawable.pause_fill)
            } else if (PlayerService.playerState == PlayerState.isPaused) {
                PPButton.setBackgroundResource(R.drawable.play_fill)
            } else {
                seekBar_layout.visibility = View.INVISIBLE
                volumeSeekBar_layout.visibility = View.INVISIBLE
            }
        }
    }
    
    /**
     * getInstance returns the service object shared across callers. Calling showProgress(false)
     * right away makes the controls match a state the service may already be in, for example an
     * item still playing or paused.
     */
    fun initPlayer() {
        audioPlayer = PlayerService.getInstance(this)
        audioPlayer?.addCallback(streamAudioPlayerCallback)
        show("BUFFERING......")
        showProgress(false)
    }

    /**
     * The runnable is removed from the handler queue first, so it is not run again after stop and
     * release.
     */
    fun stopStream() {
        if (audioPlayer?.runnable != null) audioPlayer?.handler?.removeCallbacks(audioPlayer?.runnable!!)
        audioPlayer?.stop()
        audioPlayer?.release()
        showProgress(false)
    }

    fun show(message: String) {}
    @Throws(IOException::class)
    fun playPauseHandler(view: View) {
        if (!isConnected()) {
            noInternetDialog()
            return
        }
        when (PlayerService.playerState) {
            PlayerState.isStopped -> showPlayerView()
            PlayerState.isPlaying -> {
                if (audioPlayer != null) audioPlayer!!.pause()
                PPButton.setBackgroundResource(R.drawable.play_fill)
            }
            PlayerState.isPaused -> {
                if (audioPlayer != null) audioPlayer!!.playNew()
                PPButton.setBackgroundResource(R.drawable.pause_fill)
            }
            PlayerState.isCompleted -> replayMeditation()
            else -> {}
        }
    }

    @Throws(IOException::class)
    private fun showPlayerView() {
        // The loader stays up until the service calls playerPrepared, which calls
        // showProgress(false).
        if (audioPlayer != null) audioPlayer!!.playItem(soundUrl, has_start)
        showProgress(true)
    }

    private fun replayMeditation() {
        // The pause icon is set before playNew because no showProgress call follows to pick it
        // from the state.
        PPButton.setBackgroundResource(R.drawable.pause_fill)
        if (audioPlayer != null) audioPlayer!!.playNew()
    }

    fun favouriteHandler(view: View) {}

    fun shareHandler(view: View) {
        Utils.share(this)
    }

    private fun noInternetDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("No Internet!")
        builder.setMessage("No internet connection was detected on your device. Please establish an internet connection and try again.")
        builder.setCancelable(true)
        builder.setNegativeButton(android.R.string.ok) { dialog, which -> dialog.dismiss() }
        builder.show()
    }

    override fun onResume() {
        super.onResume()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        // This pairs with the removal in onPause, so the runnable is only queued on the handler
        // while this screen is in the foreground.
        if (audioPlayer?.runnable != null) audioPlayer?.handler?.postDelayed(audioPlayer?.runnable!!, Constants.UPDATE_FRAME)
    }

    override fun onPause() {
        if (audioPlayer?.runnable != null) audioPlayer?.handler?.removeCallbacks(audioPlayer?.runnable!!)
        super.onPause()
    }

    override fun onDestroy() {
        // Runs stopStream before the superclass teardown, so the shared player is stopped and
        // released whenever this screen is destroyed.
        stopStream()
        super.onDestroy()
    }
}
