package com.lanlenix.optihuella

import android.graphics.Bitmap

class Stamp(
    val page: Int, val itemId: String, val kind: Kind, val bmp: Bitmap,
    var cx: Float, var cy: Float, var nw: Float, /** Id del grupo al que pertenece el sello, o null. */
    val group: String? = null
) {
    /** Relacion alto/ancho del bitmap. */
    fun aspect() = bmp.height.toFloat() / bmp.width

    /**
     * The bitmap is shared; position and width can change independently.
     */
    fun copy() = Stamp(page, itemId, kind, bmp, cx, cy, nw, group)
}
