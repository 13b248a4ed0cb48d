package com.lanlenix.optihuella

/** Escala el ancho del sello dentro de los limites permitidos. */
internal class ResizeStamp(private val factor: Float) : (Stamp) -> Unit {

    override fun invoke(sel: Stamp) {
                        // Width stays between 0.03 and 1, e.g. 0.9 × 1.2 → 1.
                        sel.nw = (sel.nw * factor).coerceIn(0.03f, 1f)

    }
}
