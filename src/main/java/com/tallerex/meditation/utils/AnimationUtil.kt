/*
 * Spins a view or button endlessly about its own centre and stops that spin on request. Each
 * rotate call builds a fresh animation in the shared rotate field and sets isRotating.
 * stopRotatingImage cancels and resets whatever is stored there, then clears both the field and
 * the flag.
 */
package com.tallerex.meditation.utils

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button

class AnimationUtil(  context: Context) {
    // Animation
    private var rotate: RotateAnimation? = null

    var isRotating = false

    fun rotateImage(view: View) {
        rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate!!.duration = 1000
        rotate!!.repeatCount = Animation.INFINITE
        rotate!!.interpolator = LinearInterpolator()

        view.startAnimation(rotate)
        isRotating = true
    }

    /**
     * A Button argument picks this overload over the View one, which only changes the turn to a
     * slower 1500 ms.
     */
    fun rotateImage(button: Button) {
        rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate!!.duration = 1500
        rotate!!.repeatCount = Animation.INFINITE
        rotate!!.interpolator = LinearInterpolator()

        button.startAnimation(rotate)
        isRotating = true
    }

    fun stopRotatingImage() {
        if (rotate != null) {
            rotate!!.cancel()
        }
        if (rotate != null) {
            rotate!!.reset()
        }
        // Clearing the field makes a repeated stop call only reset the flag.
        rotate = null
        isRotating = false
    }
}
