package com.lanlenix.optihuella

/** Agrega el elemento elegido desde la segunda fila. */
internal class SecondRowItemAdder(private val activity: StampActivity) : (Item) -> Unit {

    override fun invoke(item: Item) {
                // Adds by id only; same action as the first-row adder.
                activity.addItem(item.id)

    }
}
