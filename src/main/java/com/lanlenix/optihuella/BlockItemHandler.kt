package com.lanlenix.optihuella

/** Agrega un bloque formado por la firma elegida y la huella seleccionada. */
internal class BlockItemHandler(
    private val activity: StampActivity,
    private val sig: Item
) : (Item) -> Unit {
    override fun invoke(fp: Item) {
            // The millisecond timestamp makes each added block id differ.
            activity.addItem("bloque|${sig.id}|${fp.id}|${System.currentTimeMillis()}")
        }
}
