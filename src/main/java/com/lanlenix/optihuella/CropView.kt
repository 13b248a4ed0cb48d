package com.lanlenix.optihuella

import android.content.Context
import android.graphics.Bitmap
import android.view.View

/** Placeholder until issue 4 lands. */
class CropView(ctx: Context) : View(ctx) {
    fun setWide(wide: Boolean) = Unit
    fun rotate() = Unit
    fun setBitmap(b: Bitmap) = Unit
    fun cropped(): Bitmap? = null
}
