/*
 * Holds process-wide state in a companion object that any caller may read or change. This covers
 * nullable lists of composers, meditations and stories, a purchase flag and a composer limit. It
 * also holds fixed values for frame timing, item kinds and start duration.
 */
package com.tallerex.meditation.utils

import com.tallerex.meditation.models.Composer
import com.tallerex.meditation.models.Meditation
import com.tallerex.meditation.models.Stories
import java.util.ArrayList

class Constants{
    companion object{
        /**
         * The lists stay null until some caller assigns them, so readers must handle null.
         */
        var composers: ArrayList<Composer>? = null
        var meditations: ArrayList<Meditation>? = null
        var stories: ArrayList<Stories>? = null
        var isContentPurchased= false
        const val UPDATE_FRAME = 500L
        const val sleep_meditation_item = 1
        const val sleep_stories_item = 2
        const val startDuration = 4070
        var maxComposersAllowed = 10
        var videoSoundMuteKey = "videoSound_is_mute"
    }
}
