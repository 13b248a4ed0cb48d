package com.lanlenix.optihuella

/** Desplaza el sello, manteniendo su centro dentro de la pagina. */
internal class NudgeStamp(private val nx: Float, private val ny: Float) : (Stamp) -> Unit {

    override fun invoke(sel: Stamp) {
                        // Each axis is clamped on its own, e.g. 0.98 + 0.05 → 1.
                        sel.cx = (sel.cx + nx).coerceIn(0f, 1f)
                        sel.cy = (sel.cy + ny).coerceIn(0f, 1f)

    }
}
