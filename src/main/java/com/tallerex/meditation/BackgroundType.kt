/*
 * Selects whether the home screen background is a still image or a looping video.
 */
package com.tallerex.meditation

enum class BackgroundType {
    Image,
    Video
}
