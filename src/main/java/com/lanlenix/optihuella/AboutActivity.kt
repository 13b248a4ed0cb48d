/*
 * Builds the about screen in code, without an XML layout. A vertical LinearLayout holds the logo,
 * centered text lines and outlined buttons, and a ScrollView wraps it. The buttons send
 * ACTION_VIEW intents to open the website, the GitHub page or an email draft. Sizes are given in
 * dp and converted through the local px helper and the text helper.
 */
package com.lanlenix.optihuella

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.google.android.material.button.MaterialButton

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val d = resources.displayMetrics.density
        // Converts dp to pixels by multiplying by the screen density and truncating the result; at
        // density 2.75, px(24) gives 66 and px(52) gives 143.
        fun px(v: Int) = (v * d).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(px(24), px(40), px(24), px(32))
        }

        // Logo, shown in full.
        root.addView(ImageView(this).apply {
            setImageResource(R.drawable.lanlenix_logo)
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundResource(R.drawable.paper_bg)
            setPadding(px(8), px(8), px(8), px(8))
            contentDescription = "Logo de Estudio Demo"
        }, LinearLayout.LayoutParams(px(220), px(220)))

        root.addView(text("OptiHuella", 26f, R.color.text, bold = true, topPadding = 18))
        root.addView(text("Versión 1.7.1", 13f, R.color.text_dim))
        root.addView(
            text(
                "Tu huella y tu firma para documentos, privadas y sin internet.",
                15f, R.color.text, topPadding = 12,
            )
        )

        root.addView(text(SIGNATURE, 18f, R.color.accent, bold = true, topPadding = 22))
        root.addView(text("por Autor Ejemplo (autor-ejemplo)", 14f, R.color.text_dim))

        // Each call adds its button to root as a side effect, so the order of the calls below sets
        // the order on screen. The three-argument constructor passes the outlined style as the
        // default style attribute.
        fun linkBtn(label: String, marginTop: Int = 8, action: () -> Unit) = MaterialButton(
            this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle,
        ).apply {
            text = label
            setOnClickListener { action() }
            root.addView(this, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, px(52),
            ).apply { topMargin = px(marginTop) })
        }

        linkBtn("estudio-demo.example", marginTop = 20) {
            // startActivity throws when no installed app handles the intent, so the catch shows a
            // long toast instead of letting the activity crash.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SITE))) }
            catch (e: Exception) { toast("No hay ninguna app para abrir el enlace") }
        }
        linkBtn("github.com/autor-ejemplo") {
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(GITHUB))) }
            catch (e: Exception) { toast("No hay ninguna app para abrir el enlace") }
        }
        linkBtn(EMAIL) {
            // Uri.encode percent-encodes the subject, so its space becomes %20 and the mailto
            // query stays valid.
            val uri = Uri.parse("mailto:$EMAIL?subject=${Uri.encode("OptiHuella 1.7.1")}")
            try { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            catch (e: Exception) { toast("No hay ninguna app para abrir el enlace") }
        }

        root.addView(
            text(
                "Privacidad: la app no usa internet. Tus huellas, firmas y datos se guardan " +
                    "cifrados solo en este teléfono y no se copian a la nube ni a otro móvil.",
                12.5f, R.color.text_dim, topPadding = 22,
            )
        )

        root.addView(text("© 2026 Estudio Demo · $EMAIL", 12f, R.color.text_dim, topPadding = 16))

        // A ScrollView accepts a single child, so root holds every view and lets the page scroll
        // on short screens.
        setContentView(ScrollView(this).apply { addView(root) })
    }

    /**
     * Makes one centered TextView. Size is in sp because the textSize setter takes sp, and
     * topPadding is in dp and converted with the density the same way px does.
     */
    private fun text(
        s: String, size: Float, colorRes: Int, bold: Boolean = false,
        topPadding: Int = 0,
    ): TextView {
        val d = resources.displayMetrics.density
        return TextView(this).apply {
            text = s
            textSize = size
            setTextColor(getColor(colorRes))
            gravity = Gravity.CENTER
            if (bold) typeface = Typeface.DEFAULT_BOLD
            // Only top padding is set, so topPadding adds space between this line and the view
            // above it.
            setPadding(0, (topPadding * d).toInt(), 0, 0)
        }
    }

    companion object {
        const val SIGNATURE = "Autor Ejemplo · Estudio Demo"
        const val SITE = "https://estudio-demo.example/"
        const val GITHUB = "https://github.com/autor-ejemplo"
        const val EMAIL = "soporte@estudio-demo.example"
    }
}
