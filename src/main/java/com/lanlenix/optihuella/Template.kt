/*
 * Holds a named, immutable list of entries plus a creation value.
 */
package com.lanlenix.optihuella

data class Template(val name: String, val entries: List<TplEntry>, val created: Long)
