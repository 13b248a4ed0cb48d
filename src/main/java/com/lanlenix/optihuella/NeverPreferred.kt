package com.lanlenix.optihuella

/** Criterio por defecto: ningun elemento es preferido. */
internal object NeverPreferred : (Item) -> Boolean {
    /**
     * All items tie, so a stable sort keeps the original order.
     */
    override fun invoke(it: Item) = false
}
