package com.lanlenix.optihuella

/** Ordena primero los elementos preferidos. */
class PreferredFirstComparator(private val prefer: (Item) -> Boolean) : Comparator<Item> {
    /**
     * b is compared before a, so true sorts ahead; ties compare equal.
     */
    override fun compare(a: Item, b: Item) = compareValues(prefer(b), prefer(a))
}
