/*
 * Pairs each capture problem with the hint shown to the user; CaptureDiagnoser sorts issues by
 * declaration order, so earlier entries win as the main message and LISTO stands for none.
 */
package com.lanlenix.optihuella

enum class CaptureIssue(val message: String) {
    OSCURO("Falta luz: enciende la linterna"),
    SIN_DEDO("Coloca la yema del dedo dentro del óvalo"),
    BRILLO("Hay reflejo: inclina un poco el dedo"),
    DESCENTRADO("Centra el dedo en el óvalo"),
    PEQUENO("Acerca más el dedo"),
    DESENFOCADO("Desenfocado: toca la pantalla para enfocar"),
    MOVIMIENTO("Mantén el dedo quieto"),
    CASI("Casi listo: mantén el dedo quieto y bien enfocado"),
    LISTO("Perfecto, no te muevas…"),
}
