/*
 * Holds one meditation entry. MeditationAdapter turns it into JSON with Gson, which by default
 * uses these field names as the keys.
 */
package com.tallerex.meditation.models

class Meditation {
    var id: String
    var name: String
    var demo_sound_url: String
    var image_url: String
    /**
     * tag and description may be null; the adapter shows a null description as empty text.
     */
    var tag : String?
    var description : String?
    var is_premium: Boolean
    var has_start: Boolean
    var is_new : Boolean?
    var duration: Double

    constructor(id:String, name: String, demo_sound_url: String, image_url: String, tag:String?, description:String?, is_premium:Boolean, has_start:Boolean , is_new : Boolean?, duration: Double)  {
        this.id = id
        this.name = name
        this.demo_sound_url = demo_sound_url
        this.image_url = image_url
        this.tag = tag
        this.description = description
        this.is_premium = is_premium
        this.has_start = has_start
        this.is_new = is_new
        this.duration = duration
    }
}
