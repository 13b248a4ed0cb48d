/*
 * Builds a full-screen drawing pad above a row of buttons to undo, clear, switch the ink colour
 * and save the signature. Saving checks that the pad has strokes, asks for a name in a dialog,
 * exports the pad and hands the result to Store on a background thread. A toast reports the
 * outcome, and the screen closes only after a successful save.
 */
package com.lanlenix.optihuella

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import java.util.concurrent.Executors

/** Mini-editor para dibujar la firma y guardarla en la colección del dispositivo. */
class SignatureActivity : BaseActivity() {

    private lateinit var pad: SignatureView
    /**
     * With one thread, saves run one at a time and never on the UI thread.
     */
    private val worker = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val den = resources.displayMetrics.density
        pad = SignatureView(this)
        // The empty click passed to outlined is replaced at once, so the label always follows
        // pad.blue.
        val toggle = outlined(this, "Tinta: negra") {}.apply {
            setOnClickListener {
                pad.blue = !pad.blue
                text = if (pad.blue) "Tinta: azul" else "Tinta: negra"
            }
        }
        val row = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            // Pixel padding is derived from dp, so at density 2.0 the 12 dp side padding is 24 px.
            val p = (12 * den).toInt()
            setPadding(p, (6 * den).toInt(), p, (6 * den).toInt())
            // Width 0 with weight 1 splits the row by weight, so the save button, at 1.3, is 30%
            // wider than each of the other three.
            fun lp() = android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f,
            ).apply { marginEnd = (8 * den).toInt() }
            addView(outlined(this@SignatureActivity, "Deshacer") { pad.undo() }, lp())
            addView(outlined(this@SignatureActivity, "Borrar") { pad.clear() }, lp())
            addView(toggle, lp())
            addView(MaterialButton(this@SignatureActivity).apply {
                text = "Guardar firma"
                setOnClickListener { askName() }
            }, android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f,
            ))
        }
        val root = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(getColor(R.color.bg))
            val m = (12 * den).toInt()
            // A width of -1 means match parent, and height 0 with weight 1 makes the pad fill the
            // height left above the button row.
            val padLp = android.widget.LinearLayout.LayoutParams(-1, 0, 1f)
                .apply { setMargins(m, m, m, 0) }
            addView(pad, padLp)
            addView(row)
        }
        setContentView(root)
    }

    private fun outlined(a: Activity, t: String, click: () -> Unit): MaterialButton =
        MaterialButton(a, null, com.google.android.material.R.attr.materialButtonOutlinedStyle)
            .apply { text = t; setOnClickListener { click() } }

    private fun askName() {
        if (pad.isEmpty) { toast("Firma primero en el recuadro blanco"); return }
        val input = EditText(this).apply { setText("Mi firma"); setSelectAllOnFocus(true) }
        AlertDialog.Builder(this)
            .setTitle("Nombre de la firma")
            .setView(input)
            .setPositiveButton("Guardar") { _, _ ->
                val png = pad.export() ?: return@setPositiveButton
                val n = input.text.toString().trim().ifEmpty { "Mi firma" }
                worker.execute {
                    try {
                        Store.add(this, Kind.FIRMA, n, "Firma manuscrita", png)
                        // Toast and finish must run on the UI thread, and a failed save leaves the
                        // screen open so the user can retry.
                        runOnUiThread { toast("Firma guardada"); finish() }
                    } catch (t: Throwable) {
                        runOnUiThread { toast("No se pudo guardar: ${t.message}") }
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Shutdown lets a save that is already queued finish but accepts no new ones.
     */
    override fun onDestroy() { super.onDestroy(); worker.shutdown() }
}
