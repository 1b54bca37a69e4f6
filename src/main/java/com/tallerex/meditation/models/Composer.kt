/*
 * A mutable record for a composer entry, with a constructor that copies each argument into the
 * property of the same name. It does no validation or defaulting. is_new, isChosen and volume are
 * the only nullable fields; every other field must be given.
 */
package com.tallerex.meditation.models

class Composer {
    var id: String
    var name: String
    var demo_sound_url: String
    var image_url: String
    var sub_title: String
    var description: String
    var description_author: String
    var mask_color: String
    var is_premium: Boolean
    /**
     * These three may be null, so callers must handle a missing value.
     */
    var is_new : Boolean?
    var isChosen : Boolean?
    var volume : Double?

    constructor(id:String, name: String, demo_sound_url: String, image_url: String, sub_title:String, description:String, description_author:String, mask_color:String, is_premium:Boolean,  is_new : Boolean?, isChosen : Boolean?,volume: Double?)  {
        this.id = id
        this.name = name
        this.demo_sound_url = demo_sound_url
        this.image_url = image_url
        this.sub_title = sub_title
        this.description = description
        this.description_author = description_author
        this.mask_color = mask_color
        this.is_premium = is_premium
        this.is_new = is_new
        this.isChosen = isChosen
        this.volume = volume
    }
}
