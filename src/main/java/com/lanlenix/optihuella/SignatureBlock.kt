package com.lanlenix.optihuella

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.InputType
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Compone la imagen del bloque de firma: nombre, tipo y número de documento, fecha y huella
 * digital, bajo la firma autógrafa. Se dibuja con Canvas.
 */
internal object SignatureBlock {

    /** Tipos de documento de identidad ofrecibles al autocompletar. Se puede escribir cualquier otro. */
    val ID_TYPES = listOf(
        "DNI", "C.C.", "C.I.", "INE", "RUT", "NIE", "Cédula", "Pasaporte",
    )

    /** Fecha del bloque, p. ej. "Bogotá, 12 de julio de 2026". */
    fun dateText(p: Profile, date: Date): String {
        // Month names come out in Spanish, e.g. "12 de julio de 2026". A blank city leaves only
        // that part.
        val es = Locale("es")
        val friendly = SimpleDateFormat("d 'de' MMMM 'de' yyyy", es).format(date)
        return if (p.city.isNotBlank()) "${p.city.trim()}, $friendly" else friendly
    }

    private const val W = 1800          // ancho de la imagen del bloque
    private const val PAD = 24f
    private const val FP_W = 440f
    private const val FP_H = 540f
    private const val GAP = 70f

    /**
     * @param sig imagen de la firma autógrafa, o null si no hay.
     * @param fp imagen de la huella, o null si no hay.
     */
    fun render(
        sig: Bitmap?,
        fp: Bitmap?,
        fingerLabel: String,
        p: Profile,
        date: Date,
    ): Bitmap {
        val withFp = fp != null
        // With a fingerprint: 1800 - 24 - 440 - 70 = 1266 px. Without one: 1800 - 48 = 1752 px.
        val sigAreaW = if (withFp) W - PAD - FP_W - GAP else W - 2 * PAD
        val sigH = 380f

        val inkName = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); textSize = 54f
        }
        val inkField = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK; typeface = Typeface.SANS_SERIF; textSize = 46f
        }
        val inkDate = Paint(inkField).apply { textSize = 42f; color = Color.rgb(40, 40, 40) }
        val rule = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; strokeWidth = 4f }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(70, 70, 70); style = Paint.Style.STROKE; strokeWidth = 3f
        }

        // Upper-casing uses the Spanish locale, not the device one.
        val name = p.name.trim().uppercase(Locale("es"))
        val cc = p.idLine()
        val dateStr = dateText(p, date)

        // fit() mutates each Paint, so every line gets its own size.
        fit(inkName, name, sigAreaW)
        fit(inkField, cc, sigAreaW)
        fit(inkDate, dateStr, sigAreaW)

        // 620: alto del bloque de texto; con huella manda el marco más su leyenda.
        val h = Math.max(620f, if (withFp) PAD + FP_H + GAP else 0f).toInt() + PAD.toInt()
        val bmp = Bitmap.createBitmap(W, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        var y = PAD
        if (sig != null) {
            // Encaja la firma en su área conservando la relación de aspecto, apoyada sobre la línea.
            val maxW = sigAreaW * 0.92f
            val maxH = 420f
            // The scale can exceed 1, so small signatures are enlarged to fill up to 1164.7 x 420
            // px.
            val scale = Math.min(maxW / sig.width, maxH / sig.height)
            val dw = sig.width * scale
            val dh = sig.height * scale
            val left = PAD + (sigAreaW - dw) / 2f
            // The bottom sits 30 px below the rule at y = 404, so strokes overlap the line
            // slightly.
            val bottom = y + sigH + 30f
            c.drawBitmap(sig, null, RectF(left, bottom - dh, left + dw, bottom), Paint(Paint.FILTER_BITMAP_FLAG))
        }

        // Text baselines fall at 474, 540 and 600, all inside the 620 px text block.
        y += sigH
        c.drawLine(PAD, y, PAD + sigAreaW, y, rule)
        c.drawText(name, PAD, y + 70f, inkName)
        c.drawText(cc, PAD, y + 136f, inkField)
        c.drawText(dateStr, PAD, y + 196f, inkDate)

        if (fp != null) {
            // The frame spans x 1336..1776 and y 24..564. Its label baseline at 616 stays inside
            // the 634 px reserved.
            val x0 = W - PAD - FP_W
            val y0 = PAD
            val frame = RectF(x0, y0, x0 + FP_W, y0 + FP_H)
            // Marco redondeado sin relleno alrededor de la huella.
            c.drawRoundRect(frame, 18f, 18f, stroke)
            // A 22 px inset leaves 396 x 496 px for the fingerprint, centred without distortion.
            val inner = RectF(frame.left + 22f, frame.top + 22f, frame.right - 22f, frame.bottom - 22f)
            val fs = Math.min(inner.width() / fp.width, inner.height() / fp.height)
            val fw = fp.width * fs
            val fh = fp.height * fs
            val fl = inner.centerX() - fw / 2f
            val ft = inner.centerY() - fh / 2f
            c.drawBitmap(fp, null, RectF(fl, ft, fl + fw, ft + fh), Paint(Paint.FILTER_BITMAP_FLAG))
            val lbl = Paint(inkDate).apply { textAlign = Paint.Align.CENTER; textSize = 38f }
            // The label is fitted to the whole frame width, not the inner area.
            fit(lbl, fingerLabel, FP_W)
            c.drawText(fingerLabel, frame.centerX(), frame.bottom + 52f, lbl)
        }
        return bmp
    }

    private fun fit(p: Paint, text: String, maxW: Float) {
        // Shrinks in 2 px steps but never below 20 px, so very long text can still overflow.
        while (p.measureText(text) > maxW && p.textSize > 20f) p.textSize -= 2f
    }

    /** Diálogo para editar datos personales + tipo y número de cédula. */
    fun editProfile(a: Activity, onSaved: (Profile) -> Unit = {}) {
        val cur = Profile.load(a)
        val den = a.resources.displayMetrics.density
        fun field(hint: String, value: String, type: Int) = EditText(a).apply {
            this.hint = hint; setText(value); inputType = type
        }
        val nameIn = field("Nombre completo", cur.name, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        // Tipo de documento: sugerencias (DNI, C.C., C.I., INE…) que puede ampliar, no una lista acotada.
        val idTypeIn = AutoCompleteTextView(a).apply {
            hint = "Tipo de documento (DNI, C.C., C.I., Pasaporte…)"
            setText(cur.idType)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS   // texto libre en mayúsculas
            setAdapter(ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, ID_TYPES))
            threshold = 1
            setOnFocusChangeListener { v, has -> if (has && (v as AutoCompleteTextView).text.isEmpty()) v.showDropDown() }
        }
        val cc = field("Número de documento", cur.cc, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        val ccCity = field("Expedida en (opcional)", cur.ccCity, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val city = field("Ciudad para la fecha (opcional)", cur.city, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        val hint = TextView(a).apply {
            text = "Solo se guardan en este teléfono y se usan para el bloque de firma."
            textSize = 12f; setPadding(0, (8 * den).toInt(), 0, 0)
        }
        val box = android.widget.LinearLayout(a).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            val p = (22 * den).toInt(); setPadding(p, (8 * den).toInt(), p, 0)
            listOf(nameIn, idTypeIn, cc, ccCity, city, hint).forEach { addView(it) }
        }
        val dlg = AlertDialog.Builder(a)
            .setTitle("Mis datos").setView(box)
            .setPositiveButton("Guardar", null)
            .setNegativeButton("Cancelar", null)
            .show()
        // FLAG_SECURE is added after show(), when the window exists. It blocks screenshots of
        // personal data.
        if (Prefs.secure(a)) dlg.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Se valida en el clic del botón para que el diálogo no se cierre si faltan datos.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val p = Profile(
                name = nameIn.text.toString().trim(),
                cc = cc.text.toString().trim(),
                ccCity = ccCity.text.toString().trim(),
                city = city.text.toString().trim(),
                idType = idTypeIn.text.toString().trim(),
            )
            if (!p.isComplete) {
                (if (p.name.isBlank()) nameIn else cc).error = "Obligatorio"
                return@setOnClickListener
            }
            Profile.save(a, p)
            dlg.dismiss()
            // The callback runs only after the profile is stored and the dialog dismissed.
            onSaved(p)
        }
    }
}
