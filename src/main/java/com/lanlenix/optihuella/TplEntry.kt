package com.lanlenix.optihuella

/** Una entrada de plantilla: página(s) + posición + tamaño. */
data class TplEntry(
    val id: String,
    val pages: String,
    val cx: Float,
    val cy: Float,
    val nw: Float
)
