/*
 * Lets the user frame an opened image and passes the crop on as a JPEG file. onCreate builds the
 * layout in code, then decodes the image off the UI thread and hands it to CropView. "Usar
 * recorte" saves the crop to a temp file on the same worker, opens SignaturePhotoActivity or
 * ProcessActivity depending on signatureMode, and closes this screen. onDestroy stops the worker
 * and, only when finishing, deletes the file named by EXTRA_DELETE.
 */
package com.lanlenix.optihuella

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

class CropActivity : BaseActivity() {

    companion object {
        const val EXTRA_URI = "uri"
        const val EXTRA_SIGNATURE = "signature"
        const val EXTRA_DELETE = "deleteAfter"
    }

    /**
     * One thread runs both the decode and the save, so they run in the order they were submitted
     * and never at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * If the extra is absent this is false, which selects the fingerprint wording and the
     * ProcessActivity route.
     */
    private val signatureMode: Boolean by lazy { intent.getBooleanExtra(EXTRA_SIGNATURE, false) }
    private lateinit var crop: CropView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density

        crop = CropView(this).apply { setWide(signatureMode) }
        val header = TextView(this).apply {
            text = if (signatureMode) "Ajusta el recuadro a la firma (déjale un poco de margen)"
            else "Ajusta el recuadro a la yema del dedo (punta arriba)"
            setTextColor(getColor(R.color.text))
            gravity = Gravity.CENTER
            setPadding((16 * density).toInt(), (40 * density).toInt(), (16 * density).toInt(), (8 * density).toInt())
        }
        val rotate = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = "Girar"
            setOnClickListener { crop.rotate() }
        }
        val done = MaterialButton(this).apply {
            text = "Usar recorte"
            setOnClickListener { useCrop() }
        }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding((16 * density).toInt(), (8 * density).toInt(), (16 * density).toInt(), (24 * density).toInt())
            // The space left after the 12dp margin is split 1:1.4, so 240 px of it gives 100 px to
            // "Girar" and 140 px to "Usar recorte".
            addView(rotate, LinearLayout.LayoutParams(0, (56 * density).toInt(), 1f))
            addView(done, LinearLayout.LayoutParams(0, (56 * density).toInt(), 1.4f).apply {
                marginStart = (12 * density).toInt()
            })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(header)
            // A height of 0 with weight 1 makes the crop area take all the height between the
            // header and the button bar.
            addView(FrameLayout(context).apply { addView(crop) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bar)
        })

        // intent.data takes precedence over EXTRA_URI; with neither, the screen closes before any
        // decoding starts.
        val uri: Uri = intent.data ?: intent.getParcelableExtra(EXTRA_URI) ?: run { finish(); return }
        worker.execute {
            // Because Throwable is caught, any failure to decode (errors as well as exceptions)
            // ends as null, which shows a toast and finishes.
            val bmp = try { Images.decode(this, uri) } catch (e: Throwable) { null }
            runOnUiThread {
                // The activity may be destroyed while decoding, so its views are left alone.
                if (isDestroyed) return@runOnUiThread
                if (bmp == null) { toast("No se pudo abrir la imagen"); finish() }
                else crop.setBitmap(bmp)
            }
        }
    }

    private fun useCrop() {
        // While the view has no crop to give, the tap does nothing.
        val cropped = crop.cropped() ?: return
        worker.execute {
            try {
                val file = Temp.capture(this)
                FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 97, it) }
                runOnUiThread {
                    if (signatureMode) {
                        startActivity(
                            Intent(this, SignaturePhotoActivity::class.java)
                                .putExtra(SignaturePhotoActivity.EXTRA_PATH, file.absolutePath)
                        )
                    } else {
                        startActivity(
                            Intent(this, ProcessActivity::class.java)
                                .putExtra(ProcessActivity.EXTRA_PATH, file.absolutePath)
                                .putExtra(ProcessActivity.EXTRA_FROM_CAMERA, false)
                        )
                    }
                    // Finishing after starting the next screen removes this one from the back
                    // stack.
                    finish()
                }
            } catch (e: Throwable) {
                runOnUiThread { toast("No se pudo preparar el recorte: ${e.message}") }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        worker.shutdown()
        // A destroy that is not a finish keeps the source file.
        if (isFinishing) intent.getStringExtra(EXTRA_DELETE)?.let { File(it).delete() }
    }
}
