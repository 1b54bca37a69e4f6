/*
 * Provides two static helpers. One shares a line about the app through the system chooser. The
 * other masks an image resource with the header mask drawable before showing it in an ImageView.
 * The masking decodes both resources, stretches the mask to the image's size and keeps image
 * pixels only where the mask is opaque.
 */
package com.tallerex.meditation.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.widget.ImageView
import androidx.core.app.ShareCompat
import com.tallerex.meditation.R

class Utils {
    companion object{

    // Share app to anyone
    fun share(context: Context) {
        val appname: String = context.resources.getString(R.string.app_name)
        // This shorter text serves only as the chooser title, while shareText2 with the store link
        // is the shared content.
        val shareText = appname + ": Wake up happy!"
        val shareText2 = appname + ": Wake up happy! \n\n http://play.google.com/store/apps/details?id=" + context.packageName
        // The cast needs an Activity context; any other Context throws ClassCastException.
        ShareCompat.IntentBuilder
            .from(context as Activity)
            .setType("text/plain")
            .setChooserTitle(shareText)
            .setText(shareText2)
            .startChooser()
    }

    // Apply the header mask to the image
        fun applyMaskToHeader(context: Context, imageView: ImageView, origin: Int) {

        val originImage = BitmapFactory.decodeResource(context.resources, origin)
            val maskImage = BitmapFactory.decodeResource(context.resources, R.drawable.mask_header)

            var outputImage: Bitmap? = null
            if (originImage != null) {
                val w = originImage.width
                val h = originImage.height
                outputImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                // Scaling the mask to the image's exact width and height lines the two bitmaps up
                // pixel for pixel.
                val scaledMask = Bitmap.createScaledBitmap(maskImage,w,h, true)
                val canvas = Canvas(outputImage)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                // DST_IN keeps the image already drawn and multiplies its alpha by the mask's
                // alpha, so transparent mask areas become transparent.
                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                canvas.drawBitmap(originImage, 0f, 0f, null)
                canvas.drawBitmap(scaledMask, 0f, 0f, paint)
                paint.xfermode = null
                paint.style = Paint.Style.STROKE
            }
            // If the origin resource failed to decode, the image view is left unchanged.
            outputImage?.let { imageView.setImageBitmap(outputImage) }

        }

    }

}
