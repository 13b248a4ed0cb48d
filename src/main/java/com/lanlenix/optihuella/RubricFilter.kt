package com.lanlenix.optihuella

import java.util.Locale

/** true si el nombre del elemento menciona una rubrica. */
internal object RubricFilter : (Item) -> Boolean {
    override fun invoke(it: Item): Boolean {
                // Root-locale lowercasing; matches the accented and unaccented spelling.
                return it.name.lowercase(Locale.ROOT).let { n -> n.contains("rúbrica") || n.contains("rubrica") }
            }
}
