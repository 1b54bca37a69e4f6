/*
 * Mutable record of one mixer sound: its player, its state and its volume.
 */
package com.tallerex.meditation.service

import android.media.MediaPlayer

class PlayerInfo( var player: MediaPlayer?, var state: PlayerState, var volume: Float)
