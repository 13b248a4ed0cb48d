package com.lanlenix.optihuella

/** Agrega el elemento elegido desde la primera fila. */
internal class FirstRowItemAdder(private val activity: StampActivity) : (Item) -> Unit {

    override fun invoke(item: Item) {
                // Adds by id only; same action as the second-row adder.
                activity.addItem(item.id)

    }
}
