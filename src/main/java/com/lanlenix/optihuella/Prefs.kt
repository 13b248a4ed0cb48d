/*
 * Keeps app flags and the last stamp placement for each kind in private preferences. Both flags
 * default to true, and every setter writes with apply.
 */
package com.lanlenix.optihuella

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    fun secure(c: Context) = sp(c).getBoolean("secure", true)
    fun setSecure(c: Context, v: Boolean) = sp(c).edit().putBoolean("secure", v).apply()
    // Captura automática. Por defecto ON.
    fun autoCapture(c: Context) = sp(c).getBoolean("autoCapture", true)
    fun setAutoCapture(c: Context, v: Boolean) = sp(c).edit().putBoolean("autoCapture", v).apply()

    // Última posición/tamaño guardado por tipo, como "cx;cy;nw"
    fun lastStamp(c: Context, k: Kind): Triple<Float, Float, Float>? {
        val s = sp(c).getString("last_${k.name}", null) ?: return null
        // Unparsable pieces are dropped, so a damaged value has fewer than three numbers and
        // yields null; "0.5;0.3;0.2" parses to a triple.
        val parts = s.split(";").mapNotNull { it.toFloatOrNull() }
        return if (parts.size == 3) Triple(parts[0], parts[1], parts[2]) else null
    }

    fun setLastStamp(c: Context, k: Kind, cx: Float, cy: Float, nw: Float) {
        sp(c).edit().putString("last_${k.name}", "$cx;$cy;$nw").apply()
    }
}
