package com.lanlenix.optihuella

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Almacenamiento de plantillas. Toda la lógica PURA (qué páginas resolver) es testeable sin Android. */
object Templates {
    private fun sp(c: Context) = c.getSharedPreferences("templates", Context.MODE_PRIVATE)

    /**
     * Any parse error, whether malformed JSON or a missing key in one entry, returns an empty list
     * for all templates. Results come out newest first by created.
     */
    fun all(c: Context): List<Template> = try {
        val arr = JSONArray(sp(c).getString("list", "[]")!!)
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            val fs = o.getJSONArray("entries")
            Template(o.getString("name"), (0 until fs.length()).map { i ->
                val f = fs.getJSONObject(i)
                TplEntry(f.getString("id"), f.getString("pages"),
                    f.getDouble("cx").toFloat(), f.getDouble("cy").toFloat(), f.getDouble("nw").toFloat())
            }, o.getLong("created"))
        }.sortedByDescending { it.created }
    } catch (e: Exception) { emptyList() }

    private fun write(c: Context, list: List<Template>) {
        val arr = JSONArray()
        list.forEach { t ->
            val fs = JSONArray()
            t.entries.forEach { e ->
                fs.put(JSONObject().put("id", e.id).put("pages", e.pages)
                    .put("cx", e.cx).put("cy", e.cy).put("nw", e.nw))
            }
            arr.put(JSONObject().put("name", t.name).put("created", t.created).put("entries", fs))
        }
        sp(c).edit().putString("list", arr.toString()).apply()
    }

    /** Guardar/actualizar (mismo nombre, sin distinguir mayúsculas, reemplaza el existente). */
    fun save(c: Context, t: Template) {
        // The name match ignores case, so "Mano" replaces "mano". Order after appending doesn't
        // matter because all() re-sorts on read.
        val list = all(c).filter { !it.name.equals(t.name, true) } + t
        write(c, list)
    }
    /**
     * Unlike save, this match is case-sensitive, so "mano" does not delete "Mano".
     */
    fun delete(c: Context, name: String) = write(c, all(c).filter { it.name != name })

    /**
     * Resuelve qué página(s) de la hoja de destino reciben una entrada.
     * "all" = todas, "allButLast" = todas menos la última, "last" = la última, "p:i" = índice i (base 0).
     * Si la hoja no tiene esa página, la lista va vacía.
     */
    fun resolvePages(spec: String, pageCount: Int): List<Int> = when {
        pageCount <= 0 -> emptyList()
        spec == "all" -> (0 until pageCount).toList()
        // With one page, "allButLast" still returns page 0 instead of nothing. Example: pageCount
        // 3 gives [0, 1].
        spec == "allButLast" -> if (pageCount == 1) listOf(0) else (0 until pageCount - 1).toList()
        spec == "last" -> listOf(pageCount - 1)
        // A non-numeric index or one out of range returns empty. Example: "p:5" with 3 pages gives
        // [].
        spec.startsWith("p:") -> spec.removePrefix("p:").toIntOrNull()
            ?.takeIf { it in 0 until pageCount }?.let { listOf(it) } ?: emptyList()
        else -> emptyList()
    }
}
