package com.lanlenix.optihuella

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Un contorno (exterior o hueco) en coordenadas de página del trazador, con cada punto marcado
 * como esquina o vértice suave. emit() lo emite como segmentos rectos y cúbicas con tangentes
 * continuas en los vértices suaves.
 */
class InkContour(
    /** Vértices [x0,y0,x1,y1,...] — n = points.size/2. */
    val points: FloatArray,
    /** smooth[i] = true → vértice suavizado; false → esquina real del polígono. */
    val smooth: BooleanArray,
    val area: Float,
    val isHole: Boolean,
    val maxBulge: Float = 0.3f,
) {
    /**
     * Counts coordinate pairs; an odd trailing value is ignored.
     */
    val size: Int get() = points.size / 2

    /** Emite el contorno cerrado sobre [sink], aplicando [scale] y luego traslación (dx,dy). */
    fun emit(sink: InkPathSink, scale: Float = 1f, dx: Float = 0f, dy: Float = 0f) {
        val n = size
        // Fewer than 3 vertices emits nothing, not even moveTo.
        if (n < 3) return
        val pts = points

        // Tangente unitaria: suma de las direcciones unitarias de los lados adyacentes, normalizada.
        // Esquinas reales (smooth=0) quedan en blanco para forzar segmento recto en ambos lados de
        // esa arista.
        val tanX = FloatArray(n)
        val tanY = FloatArray(n)
        val hasTan = BooleanArray(n)
        for (i in 0 until n) {
            if (!smooth[i]) continue
            val ip = if (i == 0) n - 1 else i - 1
            val ine = if (i == n - 1) 0 else i + 1
            val vx1 = pts[i * 2] - pts[ip * 2]; val vy1 = pts[i * 2 + 1] - pts[ip * 2 + 1]
            val vx2 = pts[ine * 2] - pts[i * 2]; val vy2 = pts[ine * 2 + 1] - pts[i * 2 + 1]
            val l1 = sqrt(vx1 * vx1 + vy1 * vy1)
            val l2 = sqrt(vx2 * vx2 + vy2 * vy2)
            // A zero-length neighbour edge (repeated point) leaves the vertex without tangent, so
            // it is drawn like a corner.
            if (l1 < 1e-6f || l2 < 1e-6f) continue
            val tx = vx1 / l1 + vx2 / l2
            val ty = vy1 / l1 + vy2 / l2
            val nt = sqrt(tx * tx + ty * ty)
            // A cusp, where both edge directions nearly cancel, also keeps no tangent.
            if (nt < 1e-3f) continue
            tanX[i] = tx / nt; tanY[i] = ty / nt
            hasTan[i] = true
        }

        // Emitir: línea recta si ambos extremos del segmento de arista son esquinas reales;
        // cúbica con tangente analítica en cada extremo suavizado.
        val firstX = pts[0] * scale + dx; val firstY = pts[1] * scale + dy
        sink.moveTo(firstX, firstY)
        // A cubic whose handles both sit d off the chord bulges 3d/4 at its middle, so this cap
        // keeps that bulge near maxBulge.
        val maxHandle = maxBulge * (4f / 3f)
        for (i in 0 until n) {
            val ie = if (i == n - 1) 0 else i + 1
            // The last pass uses vertex 0 as its end, which closes the outline.
            if (!hasTan[i] && !hasTan[ie]) {
                sink.lineTo(pts[ie * 2] * scale + dx, pts[ie * 2 + 1] * scale + dy)
                continue
            }
            val cx = pts[ie * 2] - pts[i * 2]; val cy = pts[ie * 2 + 1] - pts[i * 2 + 1]
            val chordLen = sqrt(cx * cx + cy * cy)
            val third = chordLen / 3f
            val c1x: Float; val c1y: Float
            if (hasTan[i]) {
                // perp is the sine between tangent and chord. With chord 3, perp 0.5 and maxBulge
                // 0.3: third*perp = 0.5 > 0.4, so h = 0.8.
                val off = abs(tanX[i] * cy - tanY[i] * cx)
                // A zero chord gives h = third = 0, putting the handle on the vertex and avoiding
                // division by zero.
                val perp = if (chordLen < 1e-6f) 0f else off / chordLen
                val h = if (third * perp > maxHandle) maxHandle / perp else third
                c1x = pts[i * 2] + tanX[i] * h; c1y = pts[i * 2 + 1] + tanY[i] * h
            } else {
                // A corner end takes its handle along the chord, keeping that side straight.
                c1x = pts[i * 2] + cx / 3f; c1y = pts[i * 2 + 1] + cy / 3f
            }
            val c2x: Float; val c2y: Float
            if (hasTan[ie]) {
                val off = abs(tanX[ie] * cy - tanY[ie] * cx)
                val perp = if (chordLen < 1e-6f) 0f else off / chordLen
                val h = if (third * perp > maxHandle) maxHandle / perp else third
                // The end handle points back along the tangent, into the vertex.
                c2x = pts[ie * 2] - tanX[ie] * h; c2y = pts[ie * 2 + 1] - tanY[ie] * h
            } else {
                c2x = pts[ie * 2] - cx / 3f; c2y = pts[ie * 2 + 1] - cy / 3f
            }
            sink.cubicTo(
                c1x * scale + dx, c1y * scale + dy,
                c2x * scale + dx, c2y * scale + dy,
                pts[ie * 2] * scale + dx, pts[ie * 2 + 1] * scale + dy,
            )
        }
        sink.close()
    }
}
