/*
 * Plays one remote audio item, a meditation or a story passed in as JSON intent extras, through
 * ExoPlayer and runs the player screen around it. onCreate binds the views, copies the item into
 * labels, images and the sound URL, then builds a media source and a player without preparing it.
 * The first tap on the play/pause button prepares the source. The player's READY callback then
 * starts playback, starts a repeating handler task that refreshes the time labels and seek bar,
 * and reveals the seek and volume bars. playerState is shared by the buttons, the phone call
 * listener and the player callbacks, and decides what each tap does; onDestroy stops and releases
 * everything.
 */
package com.tallerex.meditation.activities

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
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

import java.util.concurrent.TimeUnit

/**
 * Button handlers such as playPauseHandler and shareHandler take a View parameter, the signature
 * an android:onClick layout attribute needs; nothing in this class registers them itself.
 */
class M3u8PlayerActivity : AppCompatActivity() {
    private var BANDWIDTH_METER: DefaultBandwidthMeter? = null
    private lateinit var CDButton: Button
    private lateinit var PPButton: Button
    private lateinit var coverImageView: ImageView
    private lateinit var logoImageView: ImageView
    private lateinit var titleLabel: TextView
    private lateinit var descriptionLabel: TextView
    private lateinit var cTimeLabel: TextView
    private lateinit var tDurationLabel: TextView
    private lateinit var audioSeekBar: SeekBar
    private lateinit var volumeSeekBar: SeekBar
    private lateinit var seekBar_layout: LinearLayout
    private lateinit var volumeSeekBar_layout: LinearLayout

    private var mediaPlayerList:ArrayList<M3U8Player>? = null
    private var soundUrl: String? = ""
    /**
     * User-facing play state: it selects the play/pause icon and the branch in playPauseHandler.
     * Only pause, playNew, playPreparedFile and stopStream change it.
     */
    private var playerState = PlayerState.isStopped
    /**
     * Becomes playing once, on the first READY after prepare, so later READY callbacks (after a
     * seek or rebuffer) do not call play() again; stopStream resets it.
     */
    private var fileState = PlayerState.isStopped
        private var storyItem: Stories? = null
    private var meditationItem: Meditation? = null
    /**
     * In milliseconds: set from the item's JSON duration, then replaced by the player's own
     * duration once that is positive.
     */
    private var totalDuration = 0.0
    /**
     * Holds the last computed music stream index, not the 0..100 seek bar value.
     */
    private var volume = 100
    private var animationUtil: AnimationUtil? = null

    var audioManager: AudioManager? = null
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper and the
     * runnable may touch views.
     */
    private var handler = Handler()
    /**
     * Kept so initRunnable and onDestroy can remove the callback that is already posted.
     */
    private var runnable: Runnable? = null

    private val TAG = "StreamPlayerActivity"

    private var exoPlayer: SimpleExoPlayer? = null
    private var currentFileIndex: Int = 0
    private var currentIndexToPrepare: Int = 0
    /**
     * Minute label such as "10 Minutes", set in getIntents and restored on the button by
     * updateTime.
     */
    private var CDBText: String? = ""

    private var jsonDuration = 0.0
    private var has_start: Boolean = false
    private var mediaDataSourceFactory: DataSource.Factory? = null
    private var mediaSource: MediaSource? = null
    private val mediaPlayerErrorListener = MediaPlayer.OnErrorListener { mediaplayer, what, extra ->
        playerState = PlayerState.isStopped
        false
    }

    /**
     * True only when a call paused audio that was playing, so ending a call never starts audio the
     * user had paused.
     */
    private var pausedByCall: Boolean = false
    var mgr: TelephonyManager? = null
    val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            when (state) {
                // Trace: ringing while playing sets the flag and pauses; off-hook then sees
                // isPaused, so it leaves the flag as it is and pauses again; idle finds the flag
                // set and resumes.
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    if (exoPlayer != null) {
                        if (playerState == PlayerState.isPlaying) setPausedByCall(true)
                        pause()
                    }
                }
                // Ringing and off-hook both pause, and set the flag if it was playing; IDLE resumes
                // only when the flag was set, then clears it so a later IDLE does nothing.
                TelephonyManager.CALL_STATE_RINGING -> if (exoPlayer != null) {
                    if (playerState == PlayerState.isPlaying) setPausedByCall(true)
                    pause()
                }
                TelephonyManager.CALL_STATE_IDLE -> {
                    if (exoPlayer != null && getPausedByCall()) {
                        setPausedByCall(false)
                        playNew()
                    }
                }
                else -> {
                }
            }
            super.onCallStateChanged(state, incomingNumber)
        }
    }
    fun getPausedByCall(): Boolean {
        return pausedByCall
    }
    fun setPausedByCall(pausedByCall: Boolean) {
        this.pausedByCall = pausedByCall
    }

    /**
     * Reports whether there is an active, connected network. Both the tap handler and the READY
     * path check it.
     */
    fun Context.isConnected(): Boolean {
        val connManager =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo: NetworkInfo? = connManager.activeNetworkInfo
        return netInfo != null && netInfo.isConnected
    }

    /**
     * Order matters: initViews must bind the views before getIntents writes into them, and
     * getIntents must set soundUrl before initPlayer parses it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        actionBar?.hide()
        animationUtil= AnimationUtil(this)
        initViews()
        getIntents()
        initPlayer()
    }

    private fun initPlayer() {
        seekBar_layout.visibility = View.INVISIBLE
        volumeSeekBar_layout.visibility = View.INVISIBLE
        audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

        getM3u8FilesList(soundUrl)
        // The meter has to exist before buildDataSourceFactory(true) reads it, and
        // mediaDataSourceFactory before buildMediaSource, which dereferences it with !!.
        BANDWIDTH_METER = DefaultBandwidthMeter.Builder(this).build()
        mediaDataSourceFactory = buildDataSourceFactory(true)
        val uri = Uri.parse(soundUrl)
        mediaSource = buildMediaSource(uri)
        // Built but not prepared; nothing loads until showPlayerView calls prepare.
        exoPlayer = SimpleExoPlayer.Builder(this).build()
        exoPlayer!!.addListener(object : Player.EventListener {
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {

                Log.d(TAG, "onTimelineChanged: ")
            }

            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
                Log.d(TAG, "onTracksChanged: " + trackGroups.length)

            }

            override fun onLoadingChanged(isLoading: Boolean) {
                Log.d(TAG, "onLoadingChanged: " + isLoading)

                // Unknown durations are negative in ExoPlayer, so only a real positive duration
                // replaces the JSON-derived value.
                if (exoPlayer!!.duration > 0) {
                    totalDuration = exoPlayer!!.duration.toDouble()
                }

            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_ENDED -> {
                        // Playback reaching the end is treated as a pause at position zero, not as
                        // a stop.
                        onCompletion()
                    }

                    // Trace for a first tap: prepare and playWhenReady lead to READY,
                    // playPreparedFile sees fileState stopped and marks both states playing, and
                    // showProgress(false) then shows the pause icon and both bars.
                    Player.STATE_READY -> {
                        if (exoPlayer == null) return
                        // initRunnable is called on every READY transition, and each call replaces
                        // the runnable posted before.
                        playPreparedFile()
                        initRunnable()
                        showProgress(false)
                    }
                }
            }

            override fun onRepeatModeChanged(repeatMode: Int) {

            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

            }

            override fun onPlayerError(error: ExoPlaybackException) {
                Log.e(TAG, "onPlayerError: ", error)
                // stopStream returns the player to idle and the states to stopped, so the next tap
                // prepares it again.
                stopStream()
            }

            override fun onPositionDiscontinuity(reason: Int) {
                Log.d(TAG, "onPositionDiscontinuity: true")

            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

            }

            override fun onSeekProcessed() {

            }
        })

    }


    /**
     * pause sets isPaused and the play icon. After seekTo(0), the next tap goes through playNew
     * and starts again from the beginning.
     */
    private fun onCompletion() {
        pause()
        exoPlayer?.seekTo(0)
    }



    /**
     * The player goes back to idle but mediaSource is kept, so showPlayerView can prepare the same
     * source again.
     */
    private fun stopStream() {
        if (this.exoPlayer != null) {
            this.exoPlayer!!.stop()
            playerState = PlayerState.isStopped
        }
        fileState = PlayerState.isStopped
        playerState = PlayerState.isStopped

        mediaPlayerList = null
    }

    private fun getM3u8FilesList(m3u8File: String?)
    {
        playerState = PlayerState.isStopped
        fileState = PlayerState.isStopped
    }


    /**
     * Called on every READY. Without a connection it pauses rather than play; otherwise it only
     * acts the first time after a prepare, as fileState gates it.
     */
    private fun playPreparedFile() {
        if (!this.isConnected()) {
            pause()
            return
        }
        if (fileState == PlayerState.isStopped) {
            fileState = PlayerState.isPlaying
            playerState = PlayerState.isPlaying
            exoPlayer?.play()
        }
    }

    /**
     * Does nothing before the player exists. Otherwise it swaps the icon to play and marks the
     * state paused, which the call listener and playPauseHandler rely on.
     */
    private fun pause() {
       if(exoPlayer!=null){
           exoPlayer?.pause()
           PPButton.setBackgroundResource(R.drawable.play_fill)
           playerState = PlayerState.isPaused
       }
    }

    /**
     * Resumes from the current position, showing the pause icon and marking the state playing.
     */
    private fun playNew() {
if(exoPlayer!=null){
    exoPlayer?.play()
    PPButton.setBackgroundResource(R.drawable.pause_fill)
    playerState = PlayerState.isPlaying
}

    }




    /**
     * Runs only while playing or paused. Example: totalDuration 605000 ms gives 10 minutes and 605
     * − 600 = 5 seconds, so the label reads "10:05 " with a trailing space.
     */
    private fun updateTime() {
        if (playerState != PlayerState.isCompleted && playerState != PlayerState.isStopped) {
            if (this.exoPlayer != null) {
                val endTime = String.format("%02d:%02d ",
                        TimeUnit.MILLISECONDS.toMinutes(totalDuration.toLong()),
                        TimeUnit.MILLISECONDS.toSeconds(totalDuration.toLong()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalDuration.toLong()))
                )
                val currentTime = exoPlayer?.currentPosition!!.toDouble()

                val startTime = String.format("%02d:%02d ",
                        TimeUnit.MILLISECONDS.toMinutes(currentTime.toLong()),
                        TimeUnit.MILLISECONDS.toSeconds(currentTime.toLong()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentTime.toLong()))
                )

                // The bar works in milliseconds, with progress equal to position and max equal to
                // total. Setting it from code reports fromUser false, so the seek listener does
                // not seek back.
                audioSeekBar.progress = currentTime.toInt()
                audioSeekBar.max = totalDuration.toInt()
                cTimeLabel.text = startTime
                tDurationLabel.text = endTime
                // Reads the service's shared state, not this activity's playerState. When that
                // state is completed, the minute label is put back on the button.
                if (PlayerService.playerState == PlayerState.isCompleted) {
                    CDButton.text = CDBText
                }
            }
        }
    }


    /**
     * Removing the earlier callback first keeps a single update loop running, however many READY
     * events arrive.
     */
    private fun initRunnable() {
        runnable?.let { handler.removeCallbacks(it) }
        runnable = Runnable {

            if (this.exoPlayer == null) {
                return@Runnable
            }
            updateTime()

            // Reposts itself every Constants.UPDATE_FRAME ms. The loop ends once onDestroy has
            // nulled exoPlayer or removed the callback.
            handler.postDelayed(runnable!!, Constants.UPDATE_FRAME)

        }
        handler.postDelayed(runnable!!, Constants.UPDATE_FRAME)

    }


    /**
     * Registered each time playback is prepared, so calls are only watched after the user starts
     * audio; releaseCallListner undoes it.
     */
    private fun callListerner() {
        mgr = this.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        mgr!!.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }
    /**
     * LISTEN_NONE stops call callbacks for this listener. If no listener was ever registered, mgr
     * is null and nothing happens.
     */
    fun releaseCallListner() {
        if (mgr != null) {
            mgr!!.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
    }

    private fun getIntents() {
        // Both extras are JSON strings turned into model objects with Gson; a missing extra is
        // simply skipped.
        val _meditationItem = this.intent.getStringExtra("meditationItem")
        val _storyItem = this.intent.getStringExtra("storyItem")
        // If both extras are present, the meditation item wins.
        if (_meditationItem != null) {
            meditationItem = Gson().fromJson(_meditationItem, Meditation::class.java)
        }
        if (_storyItem != null) {
            storyItem = Gson().fromJson(_storyItem, Stories::class.java)
        }

        if (meditationItem != null) {

            Picasso.get().load(meditationItem!!.image_url).into(coverImageView)
            // The cover image loads at its own size, while the logo is resized to 328×328 and
            // center-cropped.
            Picasso.get().load(meditationItem!!.image_url).resize(328, 328).centerCrop().into(logoImageView)
            titleLabel.text = meditationItem!!.name
            descriptionLabel.text = meditationItem!!.description
            // Durations are in seconds and truncated to whole minutes, e.g. 630 / 60 = 10.5, which
            // becomes "10 Minutes".
            CDBText = (meditationItem!!.duration / 60).toInt().toString() + " Minutes"
            soundUrl = meditationItem!!.demo_sound_url
            has_start = meditationItem!!.has_start
            jsonDuration = meditationItem!!.duration
        } else if (storyItem != null) {

            Picasso.get().load(storyItem!!.cover).into(coverImageView)

            Picasso.get().load(storyItem!!.cover).resize(328, 328).centerCrop().into(logoImageView)
            titleLabel.text = storyItem!!.title
            // Stories fill both the title and description labels from the title.
            descriptionLabel.text = storyItem!!.title
            CDBText = (storyItem!!.duration / 60).toInt().toString() + " Minutes"
            soundUrl = storyItem!!.playlist
            has_start = storyItem!!.has_start
            jsonDuration = storyItem!!.duration

        }
        // JSON durations are in seconds, while the player and seek bar use milliseconds, e.g. 600
        // s becomes 600000 ms. If neither extra was given, jsonDuration stays 0 and so does
        // totalDuration.
        totalDuration = jsonDuration * 1000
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

        // Seeks only for drags by the user, with progress taken as a position in milliseconds, so
        // the periodic updates from updateTime are ignored.
        audioSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (exoPlayer != null && fromUser) {
                    Log.i(TAG, "seekTo: $progress")
                        exoPlayer!!.seekTo(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, b: Boolean) {
                if (exoPlayer != null) {
                    // The 0..bar max scale is mapped onto the stream's index range by integer
                    // division, e.g. progress 50, stream max 15, bar max 100 gives 750 / 100 = 7.
                    val volumeLevel = progress * audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    volume = volumeLevel / seekBar!!.max
                    audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                }

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
    }

     /**
      * Passing true shows a rotating loader on the play button and hides the bars while the stream
      * buffers. Passing false stops the rotation and sets the icon from playerState.
      */
     fun showProgress(status: Boolean) {
        if (status) {
            seekBar_layout.visibility = View.INVISIBLE
            volumeSeekBar_layout.visibility = View.INVISIBLE
            PPButton.setBackgroundResource(R.drawable.play_loader)
            animationUtil?.rotateImage(PPButton)

        } else {
animationUtil?.stopRotatingImage()

            // Shown while playing or paused; any other state hides both seek bar layouts again.
            seekBar_layout.visibility = View.VISIBLE
            volumeSeekBar_layout.visibility = View.VISIBLE
            if (playerState == PlayerState.isPlaying) {
                PPButton.setBackgroundResource(R.drawable.pause_fill)
            } else if (playerState == PlayerState.isPaused) {
                PPButton.setBackgroundResource(R.drawable.play_fill)
            } else {
                seekBar_layout.visibility = View.INVISIBLE
                volumeSeekBar_layout.visibility = View.INVISIBLE
            }

        }

    }

    /**
     * Without a connection, only the dialog appears and the state stays unchanged. Otherwise
     * playerState picks the step: prepare when stopped, pause when playing, resume when paused.
     */
    fun playPauseHandler(view: View) {
        if (!this.isConnected()) {
            noInternetDialog()
            return
        }
        when (playerState) {

            PlayerState.isStopped -> showPlayerView()
            PlayerState.isPlaying -> pause()
            PlayerState.isPaused -> playNew()
            PlayerState.isCompleted -> replayMeditation()
            else -> {}

        }
    }

    /**
     * If no source was built, the tap does nothing.
     */
    private fun showPlayerView() {
        if (mediaSource == null) return
        // With playWhenReady true the player starts by itself once buffered; READY then updates
        // the states and the UI.
        exoPlayer!!.prepare(mediaSource!!)
        exoPlayer!!.playWhenReady = true
        callListerner()
        showProgress(true)
    }


    /**
     * Resumes from wherever the player is; it does not seek back to zero itself.
     */
    private fun replayMeditation() {
        PPButton.setBackgroundResource(R.drawable.pause_fill)
        playNew()
    }

    fun shareHandler(view: View) {
        Utils.share(this)
    }

    fun favouriteHandler(view: View) {
    }

    fun show(message: String) {

    }


    /**
     * A dismissible dialog whose OK button only closes it; it makes no further connection attempt.
     */
    private fun noInternetDialog() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("No Internet!")
        alertDialog.setMessage("No internet connection was detected on your device. Please establish an internet connection and try again.")
        alertDialog.setCancelable(true)
        alertDialog.setNegativeButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
        alertDialog.show()
    }

    override fun onResume() {
        super.onResume()
        // The fullscreen flag is set again on every resume, not only in onCreate.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onDestroy() {
        // Runs while exoPlayer is still set, so stop() reaches the player before release.
        stopStream()
        // Frees the player and ends the progress updates and call callbacks with the screen.
        exoPlayer?.release()
        exoPlayer = null
        runnable?.let { handler.removeCallbacks(it) }
        releaseCallListner()
        super.onDestroy()
    }


    private fun buildMediaSource(uri: Uri): MediaSource {
        // The type is inferred from the URI, e.g. a path ending in .m3u8 is treated as HLS; a type
        // with no branch here throws.
        @C.ContentType val type = Util.inferContentType(uri)
        var mediaSource: MediaSource
        when (type) {
            // DASH and SmoothStreaming load their chunks through the metered factory and their
            // manifest through a factory without the meter; HLS and progressive use only the
            // metered one.
            C.TYPE_DASH -> mediaSource = DashMediaSource.Factory(
                    DefaultDashChunkSource.Factory(mediaDataSourceFactory!!),
                    buildDataSourceFactory(false)).createMediaSource(uri)
            C.TYPE_SS -> mediaSource = SsMediaSource.Factory(
                    DefaultSsChunkSource.Factory(mediaDataSourceFactory!!),
                    buildDataSourceFactory(false)).createMediaSource(uri)
            C.TYPE_HLS -> mediaSource = HlsMediaSource.Factory(mediaDataSourceFactory!!).createMediaSource(uri)
            // progressive stream
            C.TYPE_OTHER -> mediaSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory!!).createMediaSource(uri)
            else -> {
                throw IllegalStateException("Unsupported type: $type")
            }
        }
        return mediaSource
    }

    /**
     * Passing true uses the shared BANDWIDTH_METER, so it must be called after initPlayer builds
     * the meter; passing false leaves the meter out.
     */
    private fun buildDataSourceFactory(useBandwidthMeter: Boolean): DataSource.Factory {
        return buildDataSourceFactory(if (useBandwidthMeter) BANDWIDTH_METER else null)
    }

    /**
     * Returns a [DataSource.Factory].
     */
    fun buildDataSourceFactory(bandwidthMeter: DefaultBandwidthMeter?): DataSource.Factory {
        // Wraps the HTTP factory so that both network URIs and local ones such as files, assets or
        // content URIs can be opened, reporting transfers to the meter when one is given.
        return DefaultDataSourceFactory(this, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter))
    }

    /**
     * Returns a [HttpDataSource.Factory].
     */
    fun buildHttpDataSourceFactory(bandwidthMeter: DefaultBandwidthMeter?): HttpDataSource.Factory {
        // The user agent combines the app's details with the given name, and the same meter, or
        // none, is passed on for HTTP transfers.
        return DefaultHttpDataSourceFactory(Util.getUserAgent(this, "ExoPlayerDemo"), bandwidthMeter)
    }

}
