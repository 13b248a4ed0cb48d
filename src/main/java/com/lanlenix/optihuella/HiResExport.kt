/*
 * Works out the pixel size needed to print a fingerprint at a given width in millimetres and a
 * given DPI. The size shrinks in proportion when the side or pixel-count limits would be exceeded.
 * Separately, it writes a resolution into a PNG as a pHYs chunk placed right after IHDR and drops
 * any pHYs already present. The effectiveDpi from outputSize is the value to pass to withPngDpi.
 */
package com.lanlenix.optihuella

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.zip.CRC32
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.text.Charsets

/**
 * Tamaños y metadatos PNG para exportación escalable de huella.
 *
 * Calcula el lienzo ARGB8888 de salida y añade la escala física (pHYs) al PNG.
 */
object HiResExport {
    const val DEFAULT_MAX_SIDE = 8_192
    const val DEFAULT_MAX_PIXELS = 16_000_000L

    val PRESET_DPI = intArrayOf(300, 600)

    data class Size(
        val width: Int,
        val height: Int,
        val effectiveDpi: Float,
        val limited: Boolean,
    ) {
        val bytesArgb: Long get() = width.toLong() * height * 4L
    }

    fun outputSize(
        srcW: Int,
        srcH: Int,
        widthMm: Float,
        dpi: Int,
        maxPixels: Long = DEFAULT_MAX_PIXELS,
        maxSide: Int = DEFAULT_MAX_SIDE,
    ): Size {
        require(srcW > 0 && srcH > 0) { "Imagen vacía" }
        require(widthMm > 0f && dpi > 0) { "Ancho y ppp deben ser positivos" }
        require(maxPixels > 0L && maxSide > 0)

        val widthIn = widthMm / 25.4
        val desiredW = widthIn * dpi
        val desiredH = srcH.toDouble() / srcW * desiredW
        val widthSafety = min(1.0, maxSide / max(desiredW, desiredH))
        val areaSafety = sqrt(maxPixels / (desiredW * desiredH))
        // Example: 100 mm at 600 dpi gives 2362.2 px wide. A 1000x1500 source then gives 3543.3 px
        // high, about 8.4M pixels, so safety stays at 1 and the result is 2362x3543.
        val safety = min(widthSafety, areaSafety)

        // When limited, floor keeps the scaled size inside the limits. Otherwise it rounds to the
        // nearest pixel.
        var outW = if (safety < 1.0) floor(desiredW * safety).toInt() else desiredW.roundToInt()
        var outH = if (safety < 1.0) floor(desiredH * safety).toInt() else desiredH.roundToInt()
        outW = max(1, outW)
        outH = max(1, outH)

        // This loop trims any floating-point overshoot one pixel at a time from the longer side.
        while (outW.toLong() * outH > maxPixels || max(outW, outH) > maxSide) {
            if (outW >= outH) outW-- else outH--
            if (outW <= 1 && outH <= 1) break
        }

        return Size(
            width = outW,
            height = outH,
            effectiveDpi = (outW / widthIn).toFloat(),
            limited = safety < 1.0,
        )
    }

    fun mmAt(px: Int, dpi: Float): Float = px / dpi * 25.4f

    /** Inserta o reemplaza pHYs para que la escala física viaje dentro del PNG. */
    @Throws(IOException::class)
    fun withPngDpi(png: ByteArray, dpi: Float): ByteArray {
        val signature = byteArrayOf(
            0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
            0x0D, 0x0A, 0x1A, 0x0A,
        )
        // 33 bytes is the signature plus a 25-byte IHDR chunk. Shorter or unsigned input is
        // returned unchanged.
        if (png.size < 33 || !png.copyOfRange(0, 8).contentEquals(signature)) return png

        // Example: 600 dpi gives 23622 pixels per metre.
        val pixelsPerMeter = (dpi / 0.0254f).roundToInt()
        // X and Y are written as the same big-endian 32-bit value, followed by the unit byte.
        val physData = ByteArray(9).apply {
            repeat(2) { i ->
                val off = i * 4
                this[off] = (pixelsPerMeter ushr 24).toByte()
                this[off + 1] = (pixelsPerMeter ushr 16).toByte()
                this[off + 2] = (pixelsPerMeter ushr 8).toByte()
                this[off + 3] = pixelsPerMeter.toByte()
            }
            this[8] = 1 // Unidad: metro.
        }
        val physChunk = pngChunk("pHYs", physData)
        val out = ByteArrayOutputStream(png.size + physChunk.size)
        out.write(png, 0, 8)
        var offset = 8
        var insertedAfterIhdr = false
        // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, which is why 12
        // is added.
        while (offset + 12 <= png.size) {
            val dataLength = ((png[offset].toInt() and 0xFF) shl 24) or
                ((png[offset + 1].toInt() and 0xFF) shl 16) or
                ((png[offset + 2].toInt() and 0xFF) shl 8) or
                (png[offset + 3].toInt() and 0xFF)
            // If a length is negative or runs past the end, the original bytes are returned.
            if (dataLength < 0 || offset + 12 + dataLength > png.size) return png
            val type = String(png, offset + 4, 4, Charsets.US_ASCII)
            // Old pHYs chunks are skipped so the new one replaces them.
            if (type != "pHYs") out.write(png, offset, 12 + dataLength)
            if (type == "IHDR" && !insertedAfterIhdr) {
                out.write(physChunk)
                insertedAfterIhdr = true
            }
            offset += 12 + dataLength
        }
        // Without an IHDR chunk, the input is returned unchanged.
        return if (insertedAfterIhdr) out.toByteArray() else png
    }

    private fun pngChunk(type: String, data: ByteArray): ByteArray {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        // The CRC covers the type and data, not the length.
        val crc = CRC32().apply {
            update(typeBytes)
            update(data)
        }.value.toInt()
        return ByteBuffer.allocate(12 + data.size).apply {
            putInt(data.size)
            put(typeBytes)
            put(data)
            putInt(crc)
        }.array()
    }
}
