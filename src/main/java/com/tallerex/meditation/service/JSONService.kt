package com.tallerex.meditation.service

import com.tallerex.meditation.models.Composer

class JSONService {
    companion object {
        fun savePlayingComposersIntoFavourite(collectionName:String){

        }
    }
    /**
     * Callers receive the list through completion rather than a return value.
     */
    fun getFavouriteComposers(completion:(ArrayList<Composer>)->Unit){

    }

}
