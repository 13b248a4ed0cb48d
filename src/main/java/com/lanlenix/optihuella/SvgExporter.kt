package com.lanlenix.optihuella

import java.io.OutputStream
import java.io.OutputStreamWriter
import kotlin.math.roundToLong

/** Exportación a SVG de una [InkTrace]. Todo en Kotlin puro (sin Android).
 *
 *  Metadatos embebidos: el SVG lleva en su interior nombre, dedo y fecha, y un sello de marca. */
object SvgExporter {

    /** Datos de la persona y de la captura que se embeben en el SVG. */
    data class Meta(val name: String = "", val finger: String = "", val date: String = "")

    /** Sello de marca que se añade a la descripción del SVG. */
    const val BRAND = "Creado con OptiHuella · studio.example"

    /**
     * Keeps only the low 24 bits, dropping alpha, and left-pads to six digits: 0x80FF00 gives
     * "#80FF00", 0 gives "#000000".
     */
    private fun hex(c: Int): String {
        val s = Integer.toHexString(c and 0xFFFFFF).uppercase()
        return "#" + "0".repeat(6 - s.length) + s
    }

    /** Escapa el texto de usuario para que no rompa el XML y descarta caracteres de control. */
    internal fun esc(s: String): String {
        val sb = StringBuilder(s.length + 8)
        // Control characters below 0x20 other than tab, newline and carriage return are dropped
        // because XML 1.0 does not allow them.
        for (ch in s) when (ch) {
            '&' -> sb.append("&amp;"); '<' -> sb.append("&lt;"); '>' -> sb.append("&gt;")
            '"' -> sb.append("&quot;"); '\'' -> sb.append("&apos;")
            else -> if (ch.code >= 0x20 || ch == '\n' || ch == '\t' || ch == '\r') sb.append(ch)
        }
        return sb.toString()
    }

    /** `v` (ya escalado) con `dec` decimales como entero: 0 → "5680", 2 → "56.8". Sin format(). */
    internal fun appendFixed(sb: StringBuilder, v: Long, dec: Int) {
        var x = v
        if (x < 0) { sb.append('-'); x = -x }
        if (dec == 0) { sb.append(x); return }
        // Example: v = 5605 and dec = 2 give "56.05". Trailing zeros are trimmed from the
        // fraction, and the remaining digits are left-padded back to the trimmed place count.
        var places = dec
        var d = 1L; repeat(places) { d *= 10 }
        sb.append(x / d)
        var f = x % d
        if (f != 0L) {
            while (f % 10 == 0L) { f /= 10; places-- }
            // sin ceros finales; rellenar con ceros a la izquierda
            sb.append('.')
            val digits = f.toString()
            val pad = places - digits.length
            repeat(pad) { sb.append('0') }
            sb.append(digits)
        }
    }

    /** Escribe un float con hasta `dec` decimales usado SOLO para coordenadas y medidas SVG (no sale a la
     *  UI ni es texto localizable). Redondeo por mitades↑ con entera. */
    internal fun num(v: Float, dec: Int): String {
        // Ties from roundToLong go toward positive infinity, so 0.125 at two decimals becomes 13,
        // written as "0.13".
        var mul = 1.0; repeat(dec) { mul *= 10.0 }
        val x = (v * mul).roundToLong()
        val sb = StringBuilder()
        appendFixed(sb, x, dec)
        return sb.toString()
    }

    /** Devuelve el SVG como String. `widthMm`: ancho físico deseado; null = solo viewBox escalable.
     *  `cropToInk`: recorta la viewBox al área con tinta + un margen de `marginPx` (píxeles de
     *  imagen), en vez de toda la imagen — para recortar los bordes blancos. */
    fun toSvg(
        trace: InkTrace, color: Int = 0, widthMm: Float? = null, meta: Meta = Meta(),
        decimals: Int = 2, cropToInk: Boolean = false, marginPx: Float = 4f,
    ): String {
        // The path uses 0 to 4 decimals, but the viewBox below is always written with 2.
        val dec = decimals.coerceIn(0, 4)
        var vx = 0f; var vy = 0f; var vw = trace.width.toFloat(); var vh = trace.height.toFloat()
        // If bounds() yields null, the full image is kept. b is read as left, top, right, bottom.
        if (cropToInk) trace.bounds()?.let { b ->
            vx = b[0] - marginPx; vy = b[1] - marginPx
            vw = (b[2] - b[0]) + 2 * marginPx; vh = (b[3] - b[1]) + 2 * marginPx
        }
        val sb = StringBuilder(trace.pointCount * 14 + 64)
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\"")
        sb.append(" viewBox=\"").append(num(vx, 2)).append(' ').append(num(vy, 2)).append(' ')
            .append(num(vw, 2)).append(' ').append(num(vh, 2)).append("\"")
        if (widthMm != null && widthMm > 0f) {
            // alto derivado de la viewBox (recortada o completa) para que no salga estirado
            val hMm = widthMm * vh / vw
            sb.append(" width=\"").append(num(widthMm, 3)).append("mm\"")
            sb.append(" height=\"").append(num(hMm, 3)).append("mm\"")
        }
        sb.append(">\n")
        // Título: nombre y dedo, sin vacíos ni repetidos.
        val who = listOf(meta.name.trim(), meta.finger.trim())
            .filter { it.isNotEmpty() }.distinct().joinToString(" · ").ifEmpty { "Huella" }
        sb.append("<title>").append(esc(who)).append("</title>\n")
        sb.append("<desc>")
            .apply { if (meta.finger.isNotBlank()) append("Dedo: ").append(esc(meta.finger.trim())).append(". ") }
            .apply { if (meta.date.isNotBlank()) append("Fecha: ").append(esc(meta.date.trim())).append(". ") }
            .append(esc(BRAND)).append("</desc>\n")
        sb.append("<metadata>").append("<optihuella xmlns=\"https://studio.example/ns/huella\"")
            .append(" nombre=\"").append(esc(meta.name.trim())).append('"')
            .append(" dedo=\"").append(esc(meta.finger.trim())).append('"')
            .append(" fecha=\"").append(esc(meta.date.trim())).append('"')
            .append(" app=\"OptiHuella\" web=\"studio.example\"/>")
            .append("</metadata>\n")
        // With evenodd, nested subpaths cut holes whatever their winding direction.
        sb.append("<path fill=\"").append(hex(color)).append("\" fill-rule=\"evenodd\" stroke=\"none\" d=\"")
        trace.emit(PathWriter(sb, dec))
        sb.append("\"/>\n</svg>\n")
        return sb.toString()
    }

    /** Como [toSvg] pero escribiendo directo a `out` (UTF-8). */
    fun write(out: OutputStream, trace: InkTrace, color: Int = 0, widthMm: Float? = null,
              meta: Meta = Meta(), decimals: Int = 2, cropToInk: Boolean = false, marginPx: Float = 4f) {
        // Flushed but not closed, so the caller keeps ownership of out.
        val w = OutputStreamWriter(out, Charsets.UTF_8)
        w.write(toSvg(trace, color, widthMm, meta, decimals, cropToInk, marginPx)); w.flush()
    }

    /** Emisor que escribe el `d` de la ruta directo a [sb]. Cuantiza todas las coordenadas por
     *  `q = 10^dec` a enteros; tras el 'M' absoluto, 'l' y 'c' se escriben como deltas respecto
     *  del punto actual. Sin objetos por punto ni boxeo, solo dígitos. */
    private class PathWriter(val sb: StringBuilder, private val dec: Int) : InkPathSink {
        // Estado en coordenadas de GRILLA escaladas por q (enteras exactas).
        private var cx = 0L; private var cy = 0L
        /**
         * Start of the current subpath, restored by 'z' so that later relative commands start from
         * it.
         */
        private var sx = 0L; private var sy = 0L
        /**
         * appendFixed must receive the same dec so it divides back by exactly this q.
         */
        private val q = Math.pow(10.0, dec.toDouble())
        private var first = true

        private fun qz(v: Float): Long = (v * q).roundToLong()
        private fun coord(v: Long) {
            // separador solo si el número anterior y este podrían fundirse
            if (v >= 0 && sb.isNotEmpty()) { val p = sb[sb.length - 1]; if (p.isDigit() || p == '.') sb.append(' ') }
            appendFixed(sb, v, dec)
        }
        /**
         * A space goes before every 'M' except the first.
         */
        private fun gap() { if (!first) sb.append(' '); first = false }

        override fun moveTo(x: Float, y: Float) {
            // The first number follows a letter and needs no separator.
            val nx = qz(x); val ny = qz(y); gap(); sb.append('M'); appendFixed(sb, nx, dec); coord(ny)
            cx = nx; cy = ny; sx = nx; sy = ny
        }
        override fun lineTo(x: Float, y: Float) {
            val nx = qz(x); val ny = qz(y)
            // Segments that quantize to zero length are dropped. Deltas are differences of
            // quantized absolutes, so their sum never drifts from the quantized endpoint.
            if (nx == cx && ny == cy) return
            sb.append('l'); appendFixed(sb, nx - cx, dec); coord(ny - cy); cx = nx; cy = ny
        }
        override fun cubicTo(c1x: Float, c1y: Float, c2x: Float, c2y: Float, x: Float, y: Float) {
            val q1x = qz(c1x); val q1y = qz(c1y); val q2x = qz(c2x); val q2y = qz(c2y)
            val nx = qz(x); val ny = qz(y)
            sb.append('c')
            appendFixed(sb, q1x - cx, dec); coord(q1y - cy)      // control1 como delta del punto actual
            coord(q2x - cx); coord(q2y - cy)                     // control2 como delta
            coord(nx - cx); coord(ny - cy)                       // fin como delta
            cx = nx; cy = ny
        }
        /**
         * Per SVG, after 'z' the current point is the subpath start.
         */
        override fun close() { sb.append('z'); cx = sx; cy = sy }
    }
}
