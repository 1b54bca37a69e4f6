/*
 * Fixed app settings held in a companion object. MainActivity reads BACKGROUND_TYPE to choose
 * between a looping background video and a still image.
 */
package com.tallerex.meditation

class Config {

        companion object {
            val BANNER_TYPE = AdProvider.Disable
            val INTERSTITIAL_TYPE = AdProvider.Disable
            val BACKGROUND_TYPE = BackgroundType.Video
            val SPLASH_ICON= SplashIconType.Animation //Simple Icon or Animation
            const val SPLASH_TIME = 1000L /*Splash timer*/
            const val SHOW_INTERSTITIAL_AFTER = 3

        }


}
