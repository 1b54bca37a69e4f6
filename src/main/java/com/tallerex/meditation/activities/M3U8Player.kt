/*
 * Holds a stream URL and an optional MediaPlayer, both of which can be changed after construction.
 */
package com.tallerex.meditation.activities

import android.media.MediaPlayer

class M3U8Player {
    var mediaPlayer: MediaPlayer?=null
    var url:String
    constructor(url:String,mediaPlayer: MediaPlayer?){
        this.url=url
        this.mediaPlayer=mediaPlayer
    }
}
