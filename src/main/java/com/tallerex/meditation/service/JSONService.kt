/*
 * Saves named collections of sound names as JSON in the app's files folder, and turns them back
 * into Composer objects. The companion reads the whole file, replaces one collection with the keys
 * of MultiplayerService.playingComposers and writes everything back. getFavouriteComposers merges
 * the names from every collection and passes the known composers whose demo_sound_url matches to
 * the completion, synchronously.
 */
package com.tallerex.meditation.service

import com.tallerex.meditation.activities.ComposersActivity
import com.tallerex.meditation.models.Composer
import com.tallerex.meditation.utils.Constants
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class JSONService {
    companion object {
        /**
         * Keeps the sounds now playing, by demo_sound_url, under collectionName in favourites.json
         * in the app's files folder; other collections stay as they were.
         */
        fun savePlayingComposersIntoFavourite(collectionName:String){
            val favourites = readFavourites()
            favourites.put(collectionName, JSONArray(MultiplayerService.playingComposers.keys))
            favouritesFile().writeText(favourites.toString())
        }

        private fun favouritesFile() = File(ComposersActivity.context.filesDir, "favourites.json")

        private fun readFavourites(): JSONObject {
            val file = favouritesFile()
            return if (file.exists()) JSONObject(file.readText()) else JSONObject()
        }
    }
    fun getFavouriteComposers(completion:(ArrayList<Composer>)->Unit){
        val favourites = readFavourites()
        val urls = HashSet<String>()
        for (name in favourites.keys()) {
            val sounds = favourites.getJSONArray(name)
            for (i in 0 until sounds.length()) urls.add(sounds.getString(i))
        }
        // Filtering Constants.composers lists a sound saved in several collections only once; a
        // null composers list gives an empty result.
        completion(ArrayList(Constants.composers.orEmpty().filter { it.demo_sound_url in urls }))
    }

}
