/*
 * Turns camera or bitmap pixels into a packed, row-major FloatArray of gray levels from 0 to 255.
 * It either copies a luma plane row by row, skipping stride padding, or weights the R, G and B
 * channels of ARGB ints. Both factories pass their result to the constructor, which checks the
 * size.
 */
package com.lanlenix.optihuella

/**
 * Imagen en escala de grises (luminancia 0..255) sobre un FloatArray.
 *
 * Dos orígenes:
 *  - fromArgb()  → píxeles ARGB
 *  - fromLuma()  → plano Y con su rowStride
 */
class GrayImage(val width: Int, val height: Int, val pixels: FloatArray) {
    init {
        require(width > 0 && height > 0) { "Tamaño inválido: ${width}x$height" }
        require(pixels.size >= width * height) { "Faltan píxeles: ${pixels.size} < ${width * height}" }
    }

    companion object {
        fun fromLuma(y: ByteArray, width: Int, height: Int, rowStride: Int = width): GrayImage {
            val out = FloatArray(width * height)
            for (row in 0 until height) {
                // rowStride can exceed width. Only the first width bytes of each source row are
                // read, so the output has no gaps.
                val src = row * rowStride
                val dst = row * width
                // Masking with 0xFF reads the signed byte as unsigned, so byte -1 becomes 255.
                for (col in 0 until width) out[dst + col] = (y[src + col].toInt() and 0xFF).toFloat()
            }
            return GrayImage(width, height, out)
        }

        fun fromArgb(px: IntArray, width: Int, height: Int): GrayImage {
            val out = FloatArray(width * height)
            for (i in out.indices) {
                val c = px[i]
                // The weights add up to 1, so 0xFFFFFFFF maps to 255 and alpha is ignored.
                out[i] = 0.20f * ((c shr 16) and 0xFF) +
                         0.60f * ((c shr 8) and 0xFF) +
                         0.20f * (c and 0xFF)
            }
            return GrayImage(width, height, out)
        }
    }
}
