/*
 * Runs the home screen. A drawer and a bottom bar open the composer, meditation and sleep-story
 * screens, share the app, or open its store page. When Config.BACKGROUND_TYPE is Video, a looping
 * raw video plays behind the UI. Once the video is first prepared, a separate looping sound
 * starts. Otherwise a fixed image is shown and the mute row is hidden. The mute choice is stored
 * in the "pref" SharedPreferences under Constants.videoSoundMuteKey, and resume, call end and
 * first creation of the sound all honour it. Lifecycle callbacks and a call-state listener pause
 * and resume the video and sound, and onDestroy unregisters the listener before releasing the
 * player.
 */
package com.tallerex.meditation.activities

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle

import com.google.android.material.navigation.NavigationView
import com.tallerex.meditation.BackgroundType
import com.tallerex.meditation.Config
import com.tallerex.meditation.R
import com.tallerex.meditation.utils.Constants
import com.tallerex.meditation.utils.StatusBar
import com.tallerex.meditation.utils.Utils

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set only by playVideo, so it stays null in Image mode; onResume and onStop use that null to
     * skip all video handling.
     */
    private var videoView: VideoView? = null
    /**
     * Looping sound created on the first video prepare. It is null until then, and the safe calls
     * on it do nothing while it is null.
     */
    private var videoSoundPlayer: MediaPlayer? = null
    /**
     * Starts as playing, as the sound does; playVideoSound sets it again once the background video
     * has been prepared, so a tap before that mutes and the flag is honoured when the sound starts.
     */
    private var videoSoundPlayerState = SoundState.isPlaying
    private lateinit var settings_ly: LinearLayout
    private lateinit var meditation_ly: LinearLayout
    private lateinit var stories_ly: LinearLayout
    private lateinit var bottomLayout: LinearLayout
    private lateinit var draw: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var pref: SharedPreferences
    private lateinit var mute_icon:ImageView
    private lateinit var video_iv:ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        StatusBar.changeStatusBarColor(this, "#27295c")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN //hide the status bar.
        actionBar?.hide()

        // Initialised before the views and the call listener are set up, because the listener and
        // playVideoSound both read the mute flag from it.
        pref = getSharedPreferences("pref", Context.MODE_PRIVATE)
        initViews()
        // initViews must run first, because the prepared listener set up in playVideo hides
        // video_iv and may change mute_icon.
        if (Config.BACKGROUND_TYPE == BackgroundType.Video) {
            playVideo()
        }

        callListerner()
    }

    private fun initViews() {
        mute_icon=findViewById(R.id.mute_icon)
        video_iv=findViewById(R.id.video_iv)
        bottomLayout = findViewById(R.id.bottomLayout)
        settings_ly = findViewById(R.id.settings_ly)
        meditation_ly = findViewById(R.id.meditation_ly)
        stories_ly = findViewById(R.id.stories_ly)
        draw = findViewById(R.id.drawer_layout)
        navigationView=findViewById(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        // In Image mode playVideo is never called, so video_iv keeps showing this picture and
        // nothing hides it.
        if(Config.BACKGROUND_TYPE==BackgroundType.Image){
            findViewById<LinearLayout>(R.id.linear_layout_mute).visibility=View.GONE
            video_iv.setImageResource(R.drawable.lake_evening)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId ) {
            R.id.about -> {
                Toast.makeText(this,resources.getString(R.string.app_name),Toast.LENGTH_SHORT).show()
            }
            R.id.composer -> startComposers()
            R.id.meditation -> startMeditation()
            R.id.sleep -> startStories()
            R.id.share -> Utils.share(this)
            R.id.rate -> rate()
        }
        // Every id, matched above or not, is reported as handled.
        return true
    }


    lateinit var mgr: TelephonyManager
     /**
      * Must run before onDestroy, which reads mgr. Registering with LISTEN_CALL_STATE makes the
      * system call onCallStateChanged whenever the call state changes.
      */
     fun callListerner(){
         mgr =  getSystemService(Context.TELEPHONY_SERVICE)as  TelephonyManager;
         mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE)

     }

    /**
     * Ringing or off-hook pauses the background sound. Idle resumes it unless the user has muted or
     * the screen is stopped, in which case onResume starts it again.
     */
    val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            if (state == TelephonyManager.CALL_STATE_IDLE ) {
                //handle on mediaplayer pause  resume

                if (videoSoundPlayer != null && !pref.getBoolean(Constants.videoSoundMuteKey,false)
                    && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    videoSoundPlayer?.start()
                }
            } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                //handle on mediaplayer pause  resume
                videoSoundPlayer?.pause()
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //handle on mediaplayer pause  resume
                videoSoundPlayer?.pause()
            }
            super.onCallStateChanged(state, incomingNumber)
        }
    }

     override fun onPause() {
        // Closes the drawer 100 ms after pausing, so it is shut when the user comes back from a
        // screen it opened.
        Handler().postDelayed({draw.closeDrawer(Gravity.START)}, 100)
        super.onPause()

    }

    override fun onDestroy( ) {
        // Stops call-state callbacks so the listener no longer drives this activity's player, then
        // frees the player.
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        videoSoundPlayer?.release()
        super.onDestroy()
    }
    override fun onBackPressed() {
        // A back press with the drawer open only closes the drawer; the next press leaves the
        // activity.
        if(draw.isDrawerOpen(Gravity.START)) {
            draw.closeDrawer(Gravity.START)
        }else{
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()

        // Set again on every resume so the status bar is hidden again after returning from another
        // screen.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN //hide the status bar.
        // videoView is non-null only in Video mode. The sound player stays null until the first
        // prepare, so only a sound that already exists is resumed here, and only if the stored
        // mute flag is false.
        if (videoView != null) {
            videoView?.start()
            if (!pref.getBoolean(Constants.videoSoundMuteKey, false)) videoSoundPlayer?.start()
        }

    }

    override fun onStop() {
        super.onStop()
        if (videoView != null) {
            videoView?.pause()
            videoSoundPlayer?.pause()
            // Shows the still image over the paused video until it is prepared again.
            video_iv.visibility=View.VISIBLE
        }
    }

    /**
     * Dispatches on the tapped view's tag: 0 opens the drawer, 1 to 3 start screens, 4 toggles the
     * sound. The tag is compared with ==, so only a String tag equal to one of these digits
     * matches; any other tag does nothing.
     */
    fun bottomMenuTapped(view: View) {
            if (view.tag == "0") {
               draw.openDrawer(Gravity.START)
            } else if (view.tag == "1") {
                startComposers()
            } else if (view.tag == "2") {
                startMeditation()
            } else if (view.tag == "3") {
                startStories()
            } else if (view.tag == "4") {
                // The mute toggle acts only in Video mode. For example, with the sound playing, a
                // tap pauses it, sets isPaused, shows the mute icon and stores true; the next tap
                // reverses each step. onResume, the call listener and playVideoSound later check
                // the stored flag.
                if (Config.BACKGROUND_TYPE == BackgroundType.Video) {
                    if (videoSoundPlayerState== SoundState.isPlaying) {
                        videoSoundPlayer?.pause()
                        videoSoundPlayerState = SoundState.isPaused
                        mute_icon.setImageResource(R.drawable.mute)
                        pref.edit().putBoolean(Constants.videoSoundMuteKey, true).apply()
                    } else {
                        videoSoundPlayer?.start()
                        videoSoundPlayerState = SoundState.isPlaying
                        mute_icon.setImageResource(R.drawable.unmute)
                        pref.edit().putBoolean(Constants.videoSoundMuteKey, false).apply()
                    }
                }
            }
    }

    /**
     * In-memory record of whether the sound is meant to play; the stored preference is the copy
     * that outlives the activity.
     */
    enum class SoundState {
        isPlaying, isPaused
    }

    private fun startComposers() {
        val i = Intent(this, ComposersActivity::class.java)
        startActivity(i)
    }

    private fun startMeditation() {
        val i = Intent(this, MeditationActivity::class.java)
        startActivity(i)
    }

    private fun startStories() {
        val i = Intent(this, SleepStoriesActivity::class.java)
        startActivity(i)
    }

    private fun rate() {
        val uri = Uri.parse("market://details?id=" + this.packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Impossible to find an application for the market", Toast.LENGTH_SHORT).show()
        }
    }

    private fun playVideo() {
        var uri: String
        uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            "android.resource://$packageName/" + R.raw.background_video
        } else {
            "android.resource://$packageName/" + R.raw.background_video
        }
        if (Build.VERSION.CODENAME == "REL") {
            uri = "android.resource://$packageName/" + R.raw.background_video
        }
        videoView = findViewById(R.id.bg_video)
        videoView?.setVideoPath(uri)

        // Prepare can fire more than once; each hides the still image, and playVideoSound creates
        // the sound player only on the first call.
        videoView?.setOnPreparedListener(MediaPlayer.OnPreparedListener { mp: MediaPlayer? ->
            mp?.isLooping = true
            video_iv.visibility = View.GONE
            playVideoSound()
        })
    }

     /**
      * Plain accessors over audioManager; they only store and return the reference.
      */
     fun getAudioManager(): AudioManager? {
        return audioManager
    }

    fun setAudioManager(audioManager: AudioManager?) {
        this.audioManager = audioManager
    }

    private var audioManager: AudioManager? = null
    /**
     * Runs on each video prepare but does work only while videoSoundPlayer is null.
     */
    private fun playVideoSound() {
        if (videoSoundPlayer == null) { //create the looping background sound only once
            // MediaPlayer.create returns null when it cannot create the player. The safe calls
            // then do nothing, and the next prepare tries again.
            videoSoundPlayer = MediaPlayer.create(this, R.raw.chirp)
            videoSoundPlayer?.isLooping = true
            videoSoundPlayer?.start()
            videoSoundPlayerState = SoundState.isPlaying
            // The sound is started and then paused at once if muted. For example, with the stored
            // flag true, the state becomes isPaused and the mute icon is shown, so the next
            // mute-button tap starts the sound.
            if (pref.getBoolean(Constants.videoSoundMuteKey, false)) {
                videoSoundPlayer?.pause()
                videoSoundPlayerState = SoundState.isPaused
                mute_icon.setImageResource(R.drawable.mute)
            }
        }
    }
}
