/*
 * Defines the four values that each Item stores in its kind field.
 */
package com.lanlenix.optihuella

enum class Kind { HUELLA, FIRMA, BLOQUE, RUBRICA }
