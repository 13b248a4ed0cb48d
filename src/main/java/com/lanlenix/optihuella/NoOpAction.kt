/*
 * A () -> Unit callback that does nothing when invoked.
 */
package com.lanlenix.optihuella

/** Accion vacia. */
internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
