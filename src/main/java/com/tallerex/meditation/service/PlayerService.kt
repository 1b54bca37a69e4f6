/*
 * Singleton that plays one audio item at a time from a URL through a lazily built MediaPlayer, and
 * reports to registered callbacks. playItem resets the player, starts listening for calls and
 * prepares asynchronously. The prepared listener may seek to Constants.startDuration, then starts
 * playback and a Handler loop that sends the position and duration to the callbacks every
 * Constants.UPDATE_FRAME. Calls pause and resume playback, completion rewinds, and release frees
 * the player and stops listening for calls.
 */
package com.tallerex.meditation.service

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import com.tallerex.meditation.utils.Constants

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

class PlayerService private constructor (mContext: Context) {

     interface StreamAudioPlayerCallback {
          fun updateInfo(time: String, cD: Long,tD:Long)
          fun playerProgress(offsetInMilliseconds: Long, percent: Float)

          fun itemComplete()
          fun playerPrepared()
          fun playerError()
     }

     /**
      * Kept so releaseCallListner can unregister the same listener.
      */
     var mgr:TelephonyManager? = null

     private var currentContext:Context = mContext.applicationContext
     /**
      * Set by playItem; when true, preparation and completion seek to Constants.startDuration
      * instead of 0.
      */
     private var has_start = false
     /**
      * Ringing or off-hook pauses, and sets pausedByCall if it was playing. Idle resumes only if a
      * call caused the pause, so a pause by the user stays in place.
      */
     val phoneStateListener: PhoneStateListener = object : PhoneStateListener() {
          override fun onCallStateChanged(state: Int, incomingNumber: String) {
               when (state) {
                    TelephonyManager.CALL_STATE_IDLE -> if (currentMediaPlayer != null) {
                         if (pausedByCall){
                              pausedByCall = false
                              playNew()
                         }
                    }
                    TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_RINGING -> if (currentMediaPlayer != null) {
                         if (playerState == PlayerState.isPlaying) pausedByCall = true
                         pause()
                    }
               }
               super.onCallStateChanged(state, incomingNumber)
          }
     }
    private fun callListerner(){
          mgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
          mgr?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

     fun releaseCallListner(){
          mgr?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
     }
     fun pause(){
          currentMediaPlayer!!.pause()
          playerState = PlayerState.isPaused
          // Removing the runnable halts position updates until playNew posts it again.
          runnable?.let { handler.removeCallbacks(it) }
     }

     fun playNew(){
          currentMediaPlayer!!.start()
          playerState = PlayerState.isPlaying
          // Before play has run, runnable is null and no updates are scheduled.
          runnable?.let { handler.postDelayed(it, Constants.UPDATE_FRAME) }
     }
     fun stop(){
          currentMediaPlayer!!.stop()
          playerState = PlayerState.isStopped
     }

     private val callbacks = ArrayList<StreamAudioPlayerCallback>()
    /**
     * Built on first access with a partial wake lock, music-stream attributes and the three
     * listeners, so any access after release creates a fresh player.
     */
    private val currentMediaPlayer: MediaPlayer?
        get() {
            if (mMediaPlayer == null) {
                val attributes = AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build()
                mMediaPlayer = MediaPlayer()
                mMediaPlayer?.setWakeMode(currentContext, PowerManager.PARTIAL_WAKE_LOCK)
                mMediaPlayer?.setAudioAttributes(attributes)
                mMediaPlayer?.setOnCompletionListener(mediaPlayerCompletionListener)
                mMediaPlayer?.setOnPreparedListener(mediaPlayerPreparedListener)
                mMediaPlayer?.setOnErrorListener(mediaPlayerErrorListener)
            }
            return mMediaPlayer
        }
    /**
     * Handler() binds to the looper of the thread that builds the singleton, so the update
     * runnable runs there.
     */
    var handler: Handler = Handler()
    var runnable: Runnable? = null
     private fun  initRunnable(){
          runnable = object : Runnable {
               override fun run() {
                    if (mMediaPlayer == null) return
                    var current = mMediaPlayer!!.currentPosition.toLong()
                    // Minutes plus leftover seconds: 125000 ms gives 2 minutes and 125 - 120 = 5
                    // seconds, so "02:05 " with a trailing space.
                    var time  = String.format("%02d:%02d ",TimeUnit.MILLISECONDS.toMinutes(current),TimeUnit.MILLISECONDS.toSeconds(current) - TimeUnit.MINUTES.toSeconds(
                         TimeUnit.MILLISECONDS.toMinutes(current))
                    )
                    for (callback in callbacks) {
                         callback.updateInfo(time, current, mMediaPlayer!!.duration.toLong())
                    }
                    // Reposts itself, so updates continue until pause or play removes the
                    // runnable.
                    handler.postDelayed(this, Constants.UPDATE_FRAME)
               }
          }
     }

    private val mediaPlayerCompletionListener =
        MediaPlayer.OnCompletionListener {
            // State change and rewind sit inside the loop, so with no callbacks neither happens,
            // and with several the seek repeats for each one.
            for (callback in callbacks) {
                playerState = PlayerState.isCompleted
                if (has_start){
                    seekAudioTo(Constants.startDuration)
                }else{
                    seekAudioTo(0)
                }
                callback.itemComplete()
            }
        }

     fun seekAudioTo(value:Int){
         mMediaPlayer?.seekTo(value)
    }

     fun changeAudioVolume(value:Int){
          // Maps a percentage onto MediaPlayer's 0 to 1 range: 40 becomes 0.4.
          val vlm = (value/100.0).toFloat()
          mMediaPlayer?.setVolume(vlm,vlm)
     }

    private val mediaPlayerErrorListener =
        MediaPlayer.OnErrorListener { mp, what, extra ->
            for (callback in callbacks) {
                playerState = PlayerState.isStopped
                callback.playerError()
            }
            // Returning false makes MediaPlayer also call the completion listener.
            false
        }
    private val mediaPlayerPreparedListener =
        MediaPlayer.OnPreparedListener {
            for (callback in callbacks) {
                playerState = PlayerState.isPlaying
                callback.playerPrepared()
            }
            // Seeking before start makes playback begin at the saved offset.
            if(has_start){
                mMediaPlayer!!.seekTo(Constants.startDuration)
            }
            mMediaPlayer!!.start()
            // Calling run directly sends the first update at once and starts the repeating loop.
            runnable?.run()
        }

    fun addCallback(callback: StreamAudioPlayerCallback) {
        synchronized(callbacks){
            // Duplicates are skipped, so each callback gets one call per event.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback)
            }
        }
    }

    fun removeCallback(callback: StreamAudioPlayerCallback) {
        synchronized(callbacks){
            callbacks.remove(callback)
        }
    }

    private var mMediaPlayer: MediaPlayer? = null

    val isPlaying: Boolean
        get() = currentMediaPlayer!!.isPlaying
    @Throws(IOException::class)
    private fun play(url: String) {
        if (isPlaying) {
            Log.w("Player", "Already playing an item, did you mean to play another?")
        }
        if(currentMediaPlayer!!.isPlaying){
            currentMediaPlayer!!.stop()
            playerState = PlayerState.isStopped
        }
        // The earlier item's progress update is dropped, so only one loop runs.
        runnable?.let { handler.removeCallbacks(it) }
        initRunnable()
        // reset returns the player to idle, which setDataSource needs before it takes a new URL.
        currentMediaPlayer!!.reset()
        // Call listening starts with each item and stops only in release.
        callListerner()
        currentMediaPlayer!!.setDataSource(url)

         try {
             // prepareAsync returns at once; playback begins later in mediaPlayerPreparedListener.
             currentMediaPlayer!!.prepareAsync()
             playerState = PlayerState.isLoading
        } catch (e: IllegalStateException) {
        }
    }
    val context = mContext
    @Throws(IOException::class)
    fun playItem(url: String, has_start: Boolean) {
        this.has_start = has_start
        play(url)
    }

    fun release() {
        val mediaPlayer = mMediaPlayer
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
            mediaPlayer.reset()
            mediaPlayer.release()
        }
        mMediaPlayer = null
        playerState = PlayerState.isStopped
        releaseCallListner()
    }

     var pausedByCall = false
    companion object {
        private var sharedInstance: PlayerService? = null
        /**
         * Lives in the companion and is read by the call listener to tell whether a call
         * interrupted playback.
         */
        var playerState = PlayerState.isStopped
         fun getInstance(context: Context): PlayerService {
             // Only the first call creates the instance and empties the cache folder; later calls
             // ignore their context.
             if (sharedInstance == null) {
                 sharedInstance = PlayerService(context)
                 clearCache(context)
             }
             return sharedInstance!!
         }
        private fun clearCache(context : Context){
             try {
                  val dir = context.cacheDir
                  if (dir != null && dir.isDirectory()) {
                       deleteDir(dir)
                  }
             } catch (e: Exception) {
             }
        }
        private fun deleteDir(dir: File?): Boolean {
             if (dir!= null && dir.isDirectory()) {
                  val children = dir.list()!!
                   for (i in children.indices) {
                    // One failed child delete stops the walk and returns false, leaving the
                    // remaining entries in place.
                    val success = deleteDir(File(dir, children[i]))
                    if (!success) {
                         return false
                    }
               }
          }
               // A plain file, or a folder emptied above, is deleted here, so clearCache also
               // removes the cache folder itself.
               return if (dir != null) {
                    dir.delete() // The directory is empty now and can be deleted.
               }
               else false
          }
     }
}
