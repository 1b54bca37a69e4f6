/*
 * Plays several looping raw-resource sounds at once and keeps them in one shared map, which other
 * screens read and change through the companion. playSound creates one MediaPlayer per resource
 * name and registers it at once. stopSound and stopAllSounds release players, reset
 * ComposerAdapter's selection and refresh the mixer or the adapter. playPauseComposers flips one
 * global state that applies to every entry. A sound added while that state is paused is started
 * and then paused straight away, so it waits silently with the rest.
 */
package com.tallerex.meditation.service

import android.content.Context
import android.media.MediaPlayer

import com.tallerex.meditation.activities.ComposersActivity
import com.tallerex.meditation.adapters.ComposerAdapter

class MultiplayerService {

    enum class ComposersState {
        arePlaying,
        arePaused
    }

    companion object {
        /**
         * Keyed by the raw resource name passed to playSound; JSONService saves these keys as a
         * favourite collection.
         */
        var playingComposers = mutableMapOf<String, PlayerInfo>()
        var composersState = ComposersState.arePlaying
        fun stopSound(urlString: String?) {
            if (urlString == null) return

            // The adapter's selection is dropped only when it points at the sound being stopped.
            if (urlString == ComposerAdapter.selectedCellItem?.demo_sound_url){
                ComposerAdapter.selectedCellItem = null
                ComposerAdapter.oldSelectedItem = null
            }
            if (playingComposers[urlString]?.player != null) {
                playingComposers[urlString]?.player?.release()
                playingComposers[urlString]?.player = null
                playingComposers.remove(urlString)
            }
            ComposersActivity.updateMixer()
        }
        fun stopAllSounds(completion:(Boolean)->Unit){
            ComposerAdapter.selectedCellItem = null
            ComposerAdapter.oldSelectedItem = null
            for((key,value) in playingComposers){
                if (playingComposers[key]?.player != null) {
                    playingComposers[key]?.player?.release()
                    playingComposers[key]?.player = null
                }
            }
            playingComposers.clear()
            ComposersActivity.composerAdapters?.notifyDataSetChanged()
            completion(true)
        }
        fun playPauseComposers(){
            when(composersState) {
                ComposersState.arePlaying -> {
                    // The state is assigned inside the loop, so with an empty map it is not
                    // flipped.
                    for((sound,player) in playingComposers){
                        player.player?.pause()
                        composersState = ComposersState.arePaused
                    }
                }
                ComposersState.arePaused -> {
                    for((sound,player) in playingComposers){
                        player.player?.start()
                        composersState = ComposersState.arePlaying
                    }
                }
            }
        }
    }
    lateinit var player: MediaPlayer
    fun playSound(context: Context, urlString: String?, vlm: Double?, completion: (PlayerState) -> Int) {
        // Volume defaults to 0.5; MediaPlayer takes it as a float from 0 to 1.
        var vlm = if (vlm != null) vlm.toFloat() else 0.5f
        if (urlString == null) return
        var resId = context.resources.getIdentifier(urlString, "raw", context.packageName)
        if (resId <= 0) return
        // A name that already has a player is ignored, so a repeated call does not layer a second
        // copy.
        if (playingComposers[urlString]?.player != null) {
            return
        }

        player = MediaPlayer.create(context, resId)
        player.setOnPreparedListener {
            player.setVolume(vlm, vlm)
            player.isLooping = true

            if (MultiplayerService.composersState == ComposersState.arePaused) {
                player.start()
                player.pause()
            } else {
                player.start()
            }
            ComposersActivity.updateMixer()
        }

        // The entry is stored before the prepared listener runs, so the map counts the sound while
        // it is still loading.
        playingComposers[urlString] = PlayerInfo(player, PlayerState.isLoading
                , vlm)
        playingComposers[urlString]?.state = PlayerState.isPlaying
        completion(PlayerState.isPlaying)
    }
}
