/*
 * Copies a field into the reflect-padded buffer by splitting its padH rows across threads with
 * PadRowTask; padded must be filled this way before a ConvolveTask reads it.
 */
package com.lanlenix.optihuella

internal class FillPaddedTask(
    private val padH: Int,
    private val threads: Int,
    private val pad: Int,
    private val h: Int,
    private val w: Int,
    private val padW: Int,
    private val padded: FloatArray,
    private val reflectX: IntArray
) : (FloatArray) -> Unit {
    override fun invoke(field: FloatArray) = fillPadded(field)

    private fun fillPadded(field: FloatArray) {
        FieldOps.parallelFor(padH, threads, 32,
            PadRowTask(pad, h, w, padW, padded, field, reflectX))
    }
}
