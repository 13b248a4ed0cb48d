package com.lanlenix.optihuella

import android.content.Context

/** Datos del firmante estampados junto a la firma/sello. */
data class Profile(
    val name: String,
    val cc: String,
    val ccCity: String,
    val city: String,
    // Tipo de documento, p. ej. "C.C."; vacío si no se indicó.
    val idType: String = ""
) {
    /**
     * City and type are not required.
     */
    val isComplete get() = name.isNotBlank() && cc.isNotBlank()

    /**
     * Línea de identificación a estampar bajo el nombre: "<Tipo> No. <Número> de <Ciudad>".
     * El NÚMERO conserva el formato solicitado: para Cédula (C.C.) con puntos de miles; para
     * otros tipos, el número tal como se registró (alfanumérico, sin puntos de miles).
     * Sin tipo seleccionado se usa "Documento".
     */
    fun idLine(): String {
        val t = idType.trim().ifEmpty { "Documento" }
        val c = if (ccCity.isNotBlank()) " de ${ccCity.trim()}" else ""
        return "$t No. ${numberFormatted()}$c"
    }

    /** Número del documento. Cédula → puntos de miles ("12.345.678"); el resto sin puntos (alfanumérico). */
    fun numberFormatted(): String {
        // Spaces and case are ignored, so "c. c." counts as a cédula.
        val t = idType.replace(" ", "").uppercase()
        val digits = cc.filter { it.isDigit() }
        return if (t == "C.C." || t == "CC" || t == "C.C") {
            // Dots are added only when the trimmed number is all digits: "12345678" is reversed,
            // chunked as 876/543/21 and reversed back to "12.345.678".
            if (digits.isNotEmpty() && digits.length == cc.trim().length) {
                digits.reversed().chunked(3).joinToString(".").reversed()
            } else cc.trim()
        } else cc.trim()
    }

    companion object {
        private fun file(c: Context) = java.io.File(c.filesDir, "profile.bin")
        private fun legacy(c: Context) = c.getSharedPreferences("profile", Context.MODE_PRIVATE)

        /**
         * Both methods lock the companion, and load may call save.
         */
        @Synchronized
        fun load(c: Context): Profile {
            val f = file(c)
            // If the file cannot be read, decrypted or parsed, loading falls back to the legacy
            // preferences.
            if (f.exists()) try {
                val o = org.json.JSONObject(
                    String(Crypto.decrypt(f.readBytes()), Charsets.UTF_8))
                // Perfiles sin campo idType: se asume C.C. si hay número.
                val hadType = o.has("idType")
                return Profile(
                    name = o.optString("name"), cc = o.optString("cc"),
                    ccCity = o.optString("ccCity"), city = o.optString("city"),
                    idType = if (hadType) o.optString("idType") else (if (o.optString("cc").isNotBlank()) "C.C." else "")
                )
            } catch (e: Exception) {
            }
            // Migración desde SharedPreferences plano.
            // - Perfil CON datos: se migra a disco y se borra el plano inseguro.
            // - Perfil VACÍO: NO se toca ni se crea `profile.bin`.
            val sp = legacy(c)
            val p = Profile(sp.getString("name", "")!!, sp.getString("cc", "")!!,
                sp.getString("ccCity", "")!!, sp.getString("city", "")!!, if (sp.getString("cc", "")!!.isNotBlank()) "C.C." else "")
            // Migration happens only when no file exists and a name is present.
            if (!f.exists() && p.name.isNotBlank()) { save(c, p) }
            return p
        }

        @Synchronized
        fun save(c: Context, p: Profile) {
            val o = org.json.JSONObject()
                .put("name", p.name).put("cc", p.cc).put("ccCity", p.ccCity).put("city", p.city)
                .put("idType", p.idType)
            // Escritura ATÓMICA: temp → sync → rename.
            val tmp = java.io.File(file(c).path + ".tmp")
            // Sync before renaming so the new contents are on disk before they replace the old
            // file.
            java.io.FileOutputStream(tmp).use { it.write(Crypto.encrypt(o.toString().toByteArray(Charsets.UTF_8))); it.fd.sync() }
            // If the rename fails, the old file is deleted and the rename is retried once.
            if (!tmp.renameTo(file(c))) { file(c).delete(); tmp.renameTo(file(c)) }
            // Solo borrar el plano heredado DESPUÉS de que el cifrado quedó escrito.
            if (file(c).exists()) legacy(c).edit().clear().commit()
        }
    }
}
