/*
 * Decodes an image from a content Uri into a Bitmap shrunk by a power of two, then rotates it
 * upright from its EXIF orientation. The Uri is opened three times, in order: bounds only, then
 * pixels, then EXIF.
 */
package com.lanlenix.optihuella

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import kotlin.math.max

object Images {
    fun decode(ctx: Context, uri: Uri, maxSide: Int = 2800): Bitmap? {
        val cr = ctx.contentResolver
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        if (opts.outWidth <= 0) return null
        var sample = 1
        // The loop keeps the longer side at or above maxSide. For example, 6000 px with maxSide
        // 2800 gives sample 2 and a 3000 px result.
        while (max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val o2 = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o2) } ?: return null
        var rot = 0
        // Any EXIF read failure leaves the rotation at 0 and keeps the decoded bitmap.
        try {
            cr.openInputStream(uri)?.use {
                rot = ExifInterface(it).rotationDegrees
            }
        } catch (_: Exception) {}
        return rotate(bmp, rot)
    }

    fun rotate(b: Bitmap, deg: Int): Bitmap {
        // Multiples of 360 return the same instance, not a copy.
        if (deg % 360 == 0) return b
        val m = Matrix().apply { postRotate(deg.toFloat()) }
        return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
    }
}
