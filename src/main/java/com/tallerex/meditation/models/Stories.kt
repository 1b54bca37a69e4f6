/*
 * Holds one story entry that StoriesAdapter shows and sends to a player as JSON.
 */
package com.tallerex.meditation.models

class Stories {
    var _id: String
    var title: String
    var cover: String
    /**
     * The adapter strips the "story_category_" prefix to show the category.
     */
    var story_category: String
    /**
     * If this URL contains "m3u8" in any case, the HLS player is chosen.
     */
    var playlist: String
    var is_premium: Boolean
    var has_start: Boolean
    var is_new : Boolean?
    var duration: Double

    constructor(_id:String, title: String, cover: String, story_category: String, playlist:String, is_premium:Boolean, has_start:Boolean , is_new : Boolean?, duration: Double)  {
        this._id = _id
        this.title = title
        this.cover = cover
        this.story_category = story_category
        this.playlist = playlist
        this.is_premium = is_premium
        this.has_start = has_start
        this.is_new = is_new
        this.duration = duration
    }
}
