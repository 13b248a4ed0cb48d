package com.lanlenix.optihuella

import java.text.Normalizer
import java.util.Locale

/**
 * Ficha Decadactilar — motor de layout puro.
 *
 * Numera los 10 dedos en orden anatómico:
 *   mano derecha:   1 pulgar · 2 índice · 3 medio · 4 anular · 5 meñique
 *   mano izquierda: 6 pulgar · 7 índice · 8 medio · 9 anular · 10 meñique
 *
 * Todo está en PUNTOS PDF (1 pt = 1/72 in); el eje Y baja desde arriba.
 * Sin android.* ni Compose: toda la matemática (orden, cajas de celda, recuadro de textos)
 * es geometría pura; el renderizador solo transcribe este modelo.
 */
object TenPrintLayout {

    data class Box(val x: Float, val y: Float, val w: Float, val h: Float) {
        val right get() = x + w
        val bottom get() = y + h
        val cx get() = x + w / 2f
        val cy get() = y + h / 2f
        /**
         * Strict comparisons, so boxes that only share an edge do not overlap.
         */
        fun overlaps(o: Box) = x < o.right && o.x < right && y < o.bottom && o.y < bottom
        /**
         * eps absorbs float rounding, so a box computed to the same edges still counts as inside.
         */
        fun contains(o: Box, eps: Float = 1e-3f) =
            o.x >= x - eps && o.y >= y - eps && o.right <= right + eps && o.bottom <= bottom + eps
        fun inset(d: Float) = Box(x + d, y + d, w - 2 * d, h - 2 * d)
    }

    enum class Align { LEFT, CENTER, RIGHT }
    enum class Hand(val title: String) { DERECHA("MANO DERECHA"), IZQUIERDA("MANO IZQUIERDA") }
    /** Tamaño de página (puntos PDF). */
    enum class PageSize(val widthPt: Float, val heightPt: Float, val label: String) {
        A4(595.2756f, 841.8898f, "A4 (210 × 297 mm)"),
        CARTA(612f, 792f, "Carta (8,5 × 11 in)");
    }

    /** Datos opcionales del portador. Campos vacíos quedan en blanco para rellenar a mano. */
    data class Person(
        val name: String = "",
        val idLine: String = "",
        val city: String = "",
        val notes: String = "",
    ) {
        /** Ficha totalmente en blanco cuando no hay un solo dato. */
        val isEmpty: Boolean get() = name.isBlank() && idLine.isBlank() && city.isBlank() && notes.isBlank()
    }

    data class Slot(
        val number: Int,          // 1..10 en orden anatómico
        val finger: String,       // nombre canónico, p. ej. "Pulgar derecho"
        val hand: Hand,
        val shortLabel: String,   // "Pulgar": etiqueta corta sobre la celda
        val frame: Box,           // recuadro dibujado de la celda
        val labelBaseline: Float, // línea base del rótulo "1. Pulgar"
        val inkArea: Box,         // zona útil para la huella
    )

    data class TextItem(
        val text: String,
        val x: Float,
        val baseline: Float,
        val size: Float,
        val bold: Boolean = false,
        val align: Align = Align.LEFT,
        val maxWidth: Float = Float.MAX_VALUE, // ancho máximo disponible
        val gray: Boolean = false,             // texto secundario (firma, pie de página)
    )

    data class Line(
        val x1: Float,
        val y1: Float,
        val x2: Float,
        val y2: Float,
        val width: Float = 0.6f,
    )

    data class Layout(
        val page: PageSize,
        val margin: Float,
        val content: Box,
        val slots: List<Slot>,
        val texts: List<TextItem>,
        val lines: List<Line>,
    )

    /** Anatomical finger order; index+1 == slot number on the card. */
    val FINGER_ORDER: List<Pair<String, Hand>> = listOf(
        "Pulgar derecho" to Hand.DERECHA,
        "Índice derecho" to Hand.DERECHA,
        "Medio derecho" to Hand.DERECHA,
        "Anular derecho" to Hand.DERECHA,
        "Meñique derecho" to Hand.DERECHA,
        "Pulgar izquierdo" to Hand.IZQUIERDA,
        "Índice izquierdo" to Hand.IZQUIERDA,
        "Medio izquierdo" to Hand.IZQUIERDA,
        "Anular izquierdo" to Hand.IZQUIERDA,
        "Meñique izquierdo" to Hand.IZQUIERDA,
    )

    /** Numero (1..10) de un nombre de dedo: acentos/mayusculas/espacios no importan. Null si no es uno canónico. */
    fun slotNumber(finger: String): Int? {
        val norm = normalizeFinger(finger)
        // Both sides are normalized, so "  INDICE   derecho" returns 2. A name that matches no
        // entry, including an empty one, gives -1 from indexOfFirst and then null.
        return FINGER_ORDER.indexOfFirst { normalizeFinger(it.first) == norm }.takeIf { it >= 0 }?.plus(1)
    }

    /** Recorta, quita acentos, pasa a minúsculas y colapsa espacios. */
    fun normalizeFinger(s: String): String {
        val decomposed = Normalizer.normalize(s.trim(), Normalizer.Form.NFD)
        // Combining marks split off by NFD are stripped, so "Meñique" becomes "menique".
        // Locale.ROOT keeps lowercasing the same on every device locale. Tabs and runs of spaces
        // collapse to one space.
        return decomposed.replace("\\p{M}+".toRegex(), "").lowercase(Locale.ROOT).replace("\\s+".toRegex(), " ")
    }

    // Alto de la celda respecto de su ancho.
    private const val SLOT_ASPECT = 1.3f
    const val MARGIN = 36f                      // 0,5 in
    private const val TITLE_SIZE = 18f
    private const val LABEL_SIZE = 8f
    private const val LABEL_H = 14f
    private const val INK_PAD = 5f

    private const val TEXT_SIZE = 10f
    private const val HAND_H = 16f
    private const val GAP = 6f
    const val TITLE = "FICHA DECADACTILAR"
    const val FOOTER = "Creado con OptiHuella · fichas.example"

    /** Arma el documento en puntos. */
    fun build(page: PageSize = PageSize.A4, person: Person? = null, date: String = ""): Layout {
        val content = Box(MARGIN, MARGIN, page.widthPt - 2 * MARGIN, page.heightPt - 2 * MARGIN)

        val texts = mutableListOf<TextItem>()
        val lines = mutableListOf<Line>()

        // Encabezado: título centrado y separador bajo él.
        texts += TextItem(TITLE, page.widthPt / 2f, content.y + 18f, TITLE_SIZE, bold = true, align = Align.CENTER, maxWidth = content.w)
        lines += Line(content.x, content.y + 26f, content.right, content.y + 26f, width = 1.2f)

        // Ficha enrollada: cada campo va ROTULADO y, si falta el dato, queda una línea en
        // blanco para rellenar a mano. Una ficha sin portador muestra solo los rótulos.
        val p = person ?: Person()
        var fy = content.y + 46f
        val labelX = content.x
        val valueX = content.x + 92f
        for ((label, value) in listOf(
            "Nombre:" to p.name.trim(),
            "Documento:" to p.idLine.trim(),
            "Lugar:" to p.city.trim(),
            "Fecha:" to date.trim(),
        )) {
            texts += TextItem(label, labelX, fy, TEXT_SIZE, bold = true)
            // Values are trimmed first, so a whitespace-only value gets the blank line.
            if (value.isNotEmpty()) {
                // 92 pt indent; the max width stops the value at the right content edge.
                texts += TextItem(value, valueX, fy, TEXT_SIZE, maxWidth = content.w - 92f)
            } else {
                // The fill-in line runs 2 pt below the label baseline to the right edge of the
                // content.
                lines += Line(valueX, fy + 2f, content.right, fy + 2f, width = 0.5f) // línea para llenar a mano
            }
            fy += 18f
        }
        // Notes are optional. When absent, no label or blank line is drawn and the grid moves up
        // 18 pt.
        if (p.notes.isNotBlank()) {
            texts += TextItem("Observaciones:", labelX, fy, TEXT_SIZE, bold = true)
            texts += TextItem(p.notes.trim(), valueX, fy, TEXT_SIZE, maxWidth = content.w - 92f)
            fy += 18f
        }

        // Rejilla 5×2: una fila por mano, manos a lo ancho de la página.
        val gridTop = fy + 8f
        // Five cells and four gaps fill the content width exactly. On A4 the width is 523.28 pt,
        // so each cell is (523.28 − 24) / 5 ≈ 99.86 pt wide and 1.3 × 99.86 ≈ 129.81 pt tall. On
        // Carta a cell is 103.2 × 134.16 pt.
        val cellW = (content.w - 4 * GAP) / 5f
        val cellH = SLOT_ASPECT * cellW
        val slots = ArrayList<Slot>(FINGER_ORDER.size)
        var y = gridTop
        for (hand in 0 until 2) {
            val handLabel = if (hand == 0) Hand.DERECHA else Hand.IZQUIERDA
            y += 12f
            texts += TextItem(handLabel.title, content.x, y, TEXT_SIZE, bold = true)
            y += GAP
            for (col in 0 until 5) {
                // Row-major index, so idx + 1 equals the FINGER_ORDER position plus one and
                // matches the slot numbers.
                val idx = hand * 5 + col
                val (finger, fingerHand) = FINGER_ORDER[idx]
                val frame = Box(content.x + col * (cellW + GAP), y, cellW, cellH)
                // Keeps only the first word, so "Índice derecho" becomes "Índice" with its accent
                // kept.
                val short = finger.substringBefore(' ')
                // The ink area sits 2 pt below the 14 pt label strip with 5 pt padding on the
                // other sides. On A4 that gives about 89.86 × 108.81 pt.
                val ink = Box(
                    frame.x + INK_PAD,
                    frame.y + LABEL_H + 2f,
                    frame.w - 2 * INK_PAD,
                    frame.h - LABEL_H - 2f - INK_PAD,
                )
                val labelBaseline = frame.y + LABEL_H - 4f
                slots += Slot(idx + 1, finger, fingerHand, short, frame, labelBaseline, ink)
                texts += TextItem(
                    "${idx + 1}. $short",
                    frame.x + 4f,
                    labelBaseline,
                    LABEL_SIZE,
                    bold = false,
                    maxWidth = frame.w - 8f,
                )
            }
            y += cellH + 10f
        }

        // Línea de firma y pie de página.
        val sigY = y + 30f
        // Signature line is 220 pt long or half the content width, whichever is shorter.
        lines += Line(content.x, sigY, content.x + minOf(220f, content.w / 2f), sigY, width = 0.6f)
        texts += TextItem("Firma", content.x, sigY + 12f, LABEL_SIZE, gray = true)
        // Footer baseline sits on the bottom margin, regardless of where the grid ends.
        texts += TextItem(FOOTER, page.widthPt / 2f, page.heightPt - MARGIN, LABEL_SIZE, align = Align.CENTER, maxWidth = content.w, gray = true)

        return Layout(page, MARGIN, content, slots, texts, lines)
    }

    /** Encaja una imagen de (srcW,srcH) en [area] sin distorsionar, centrada y "contain". */
    fun fit(srcW: Float, srcH: Float, area: Box): Pair<Box, Float> {
        // Zero or negative sizes throw IllegalArgumentException instead of dividing by zero.
        require(srcW > 0f && srcH > 0f) { "Tamaño de origen inválido" }
        // The smaller ratio keeps the whole image inside the area. A 200 × 100 source in a 100 ×
        // 100 area scales by 0.5 to 100 × 50, placed 25 pt down.
        val scale = minOf(area.w / srcW, area.h / srcH)
        val w = srcW * scale
        val h = srcH * scale
        return Box(area.cx - w / 2f, area.cy - h / 2f, w, h) to scale
    }
}
