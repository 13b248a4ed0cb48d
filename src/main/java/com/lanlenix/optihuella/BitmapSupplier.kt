package com.lanlenix.optihuella

import android.graphics.Bitmap

/** Devuelve siempre el bitmap recibido. */
internal class BitmapSupplier(private val bmp: Bitmap) : () -> Bitmap {
    /**
     * Returns the same instance on every call; no copy is made.
     */
    override fun invoke(): Bitmap {
            return bmp
        }
}
