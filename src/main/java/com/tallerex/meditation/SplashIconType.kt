/*
 * Choices for the splash screen icon: a plain icon or an animation.
 */
package com.tallerex.meditation

enum class SplashIconType {
    SimpleIcon,
    Animation
}
