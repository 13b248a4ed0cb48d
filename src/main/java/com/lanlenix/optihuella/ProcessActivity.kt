/*
 * Loads a fingerprint photo from the path in the intent, then decodes and prepares it on one
 * background thread. It then runs the quality report, pattern classification and ridge enhancement
 * once, showing each result as it arrives. Every control change calls rerender, which picks a
 * cached field (prepared or enhanced, optionally cropped around the core) and renders it on the
 * same worker; a version counter drops stale previews. Save renders that same field, optionally
 * upscaled, and stores it. Work is strictly serial, so preparing finishes before any render or
 * save, and UI callbacks are dropped once the activity is no longer alive.
 */
package com.lanlenix.optihuella

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import com.lanlenix.optihuella.databinding.ActivityProcessBinding
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Procesado de una foto de huella: previsualiza los ajustes y guarda el resultado.
 *
 * - Patrón: INDEPENDIENTE del procesado. Se clasifica una vez sobre la maqueta
 *   normalizada y se reutiliza sin recalcular (ni re-estimar el núcleo).
 * - Tinta azul o negra.
 */
class ProcessActivity : BaseActivity() {

    private lateinit var binding: ActivityProcessBinding
    /**
     * One thread runs preparing, analysis, renders and saves in submission order, never two at
     * once.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Null until preparing finishes, so field() and save() return early before then.
     */
    private var prepared: FingerprintProcessor.Prepared? = null
    /**
     * Stays null if enhancement failed or has not finished; field() then falls back to the
     * prepared field.
     */
    @Volatile private var enhanced: FingerprintProcessor.Prepared? = null
    /**
     * Classified once; field() reuses its core for cropping and patternLabel() its class, without
     * recomputing.
     */
    @Volatile private var pattern: PatternClassifier.Resultado? = null
    private var original: Bitmap? = null
    /**
     * Latest published preview; original is shown instead while showOriginal is checked.
     */
    private var current: Bitmap? = null
    /**
     * Each rerender takes the next number; only the job holding the newest number may publish its
     * bitmap.
     */
    private val version = AtomicInteger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProcessBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.finger.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, FINGERS,
        )

        val change = object : android.widget.SeekBar.OnSeekBarChangeListener {
            // Fires on every progress change, programmatic ones included, so each step queues a
            // render.
            override fun onProgressChanged(s: android.widget.SeekBar, p: Int, fromUser: Boolean) = rerender()
            override fun onStartTrackingTouch(s: android.widget.SeekBar) = Unit
            override fun onStopTrackingTouch(s: android.widget.SeekBar) = Unit
        }
        binding.contrast.setOnSeekBarChangeListener(change)
        binding.threshold.setOnSeekBarChangeListener(change)
        binding.invert.setOnCheckedChangeListener { _, _ -> rerender() }
        binding.enhance.setOnCheckedChangeListener { _, _ -> rerender() }
        binding.center.setOnCheckedChangeListener { _, _ -> rerender() }
        // The group also reports the unchecked button; reacting only to the checked one renders
        // once per colour switch.
        binding.colorGroup.addOnButtonCheckedListener { _, _, checked -> if (checked) rerender() }
        binding.showOriginal.setOnCheckedChangeListener { _, _ -> showCurrent() }

        binding.retry.setOnClickListener {
            // A missing extra counts as camera, so retry reopens capture; otherwise it just
            // closes.
            if (intent.getBooleanExtra(EXTRA_FROM_CAMERA, true)) {
                startActivity(Intent(this, CaptureActivity::class.java))
            }
            finish()
        }
        binding.save.setOnClickListener { save() }
        if (!intent.getBooleanExtra(EXTRA_FROM_CAMERA, true)) {
            binding.retry.text = "Elegir otra foto"
        }
        // Set after the gallery label, so the list label wins when both extras apply.
        if (intent.getBooleanExtra(EXTRA_FROM_LIST, false)) {
            binding.retry.text = "Volver a la lista"
        }

        // Enhance and save stay disabled until analyze ends; center stays hidden until showPattern
        // finds a core.
        binding.enhance.isEnabled = false
        binding.center.visibility = View.GONE
        binding.save.isEnabled = false
        binding.save.text = "Analizando…"

        // El nombre se adapta al dedo por defecto, pero nunca pisa lo que el
        // usuario haya escrito.
        binding.finger.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val actual = binding.name.text?.toString().orEmpty()
                // Overwrites only empty text, the default or an earlier automatic name; e.g.
                // "Pulgar derecho" gives "Huella pulgar derecho".
                if (actual.isBlank() || actual == "Mi huella" || actual.startsWith("Huella ")) {
                    binding.name.setText("Huella " + FINGERS[pos].replaceFirstChar { it.lowercase() })
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) = Unit
        }
        // A missing extra (-1) or an out-of-range index keeps the spinner default; a valid one
        // triggers the naming listener.
        intent.getIntExtra(EXTRA_FINGER, -1)
            .takeIf { it in FINGERS.indices }
            ?.let { binding.finger.setSelection(it) }

        // Without a path nothing is queued; return skips the worker.
        val path = intent.getStringExtra(EXTRA_PATH) ?: run { finish(); return }
        if (!File(path).exists()) {
            toast("La foto se borró por seguridad al cerrarse la app: vuelve a capturarla")
            finish(); return
        }

        worker.execute {
            try {
                // decodeFile yields null for an unreadable file; error() throws so the catch
                // closes the screen.
                val bmp = BitmapFactory.decodeFile(path) ?: error("foto ilegible")
                original = bmp
                val p = FingerprintProcessor.prepare(bmp)
                prepared = p
                // Quality and a first preview appear before analysis, so the user sees the image
                // while classification runs.
                ui { showQuality(p.quality); rerender() }
                analyze(p)
            } catch (e: Throwable) {
                ui { toast("No se pudo leer la foto, vuelve a capturarla"); finish() }
            }
        }
    }

    /** Informe de calidad, patrón y realce sobre la MAQUETA normalizada. */
    private fun analyze(p: FingerprintProcessor.Prepared) {
        // A thrown error is logged and treated like a missing gray plane: null, which hides the
        // issues view.
        val report = runCatching {
            p.gray?.let { QualityReport.analyze(p.w, p.h, it, p.norm, p.mask) }
        }.onFailure { Log.w(TAG, "informe", it) }.getOrNull()
        ui { showReport(report) }
        // Checked between stages so an activity that is finishing skips the remaining costly
        // steps.
        if (!alive()) return

        val t0 = System.nanoTime()
        val res = runCatching { PatternClassifier.clasificar(p.norm, p.mask, p.w, p.h) }
            .onFailure { Log.w(TAG, "patrón", it) }.getOrNull()
        // Elapsed time is used only in the log line.
        val ms = (System.nanoTime() - t0) / 1_000_000
        pattern = res
        ui { showPattern(res) }
        if (!alive()) return

        val enh = runCatching { InkPipeline.enhance(p) }
            .onFailure { Log.w(TAG, "realce", it) }.getOrNull()
        enhanced = enh?.prepared
        Log.i(
            TAG,
            "análisis ${p.w}x${p.h}: calidad=${p.quality} patrón=${res?.etiqueta()} " +
                "(${ms} ms) realce=${enh?.ms ?: -1} ms periodo=${enh?.period} " +
                "bloquesVálidos=${enh?.validFraction} informe=${report?.findings?.map { it.problem.name }}",
        )

        // Save is enabled even when classification or enhancement failed; only the enhance switch
        // reflects a null result.
        ui {
            if (enh == null) {
                binding.enhance.isChecked = false
                binding.enhance.isEnabled = false
                binding.enhance.text = "Mejorar crestas (no se encontraron crestas claras que mejorar)"
            } else {
                binding.enhance.isEnabled = true
                // Rerenders so an already checked enhance switch now shows the enhanced field
                // instead of the fallback.
                rerender()
            }
            binding.save.isEnabled = true
            binding.save.text = "Guardar huella"
        }
    }

    // --- Renderizado ---

    private fun params() = FingerprintProcessor.Params(
        contrast = 1f + binding.contrast.progress / 10f,
        threshold = (binding.threshold.progress - 100) / 100f,
        invert = binding.invert.isChecked,
        color = if (binding.colorGroup.checkedButtonId == binding.colorBlue.id) BLUE else Color.BLACK,
    )

    /** Campo con todas las modificaciones previstas, SIN recalcular: enhance + recorte. */
    private fun field(): FingerprintProcessor.Prepared? {
        val p = prepared ?: return null
        // Enhance checked but no enhanced field yet means the plain prepared field is used.
        var f = if (binding.enhance.isChecked) (enhanced ?: p) else p
        val r = pattern
        // Cropping needs the switch checked and visible plus a core; the rectangle is centred on
        // the core in the chosen field's own size.
        if (binding.center.isChecked && binding.center.visibility == View.VISIBLE && InkPipeline.hasCore(r)) {
            f = InkPipeline.crop(f, InkPipeline.centeredRect(f.w, f.h, r!!.centroX, r.centroY))
        }
        return f
    }

    private fun rerender() {
        if (!alive()) return
        val p = field() ?: return
        // Read on the UI thread before queueing; e.g. contrast progress 5 gives 1.5 and threshold
        // progress 150 gives 0.5.
        val ps = params()
        val v = version.incrementAndGet()
        binding.busy.visibility = View.VISIBLE
        worker.execute {
            // A job already outdated when it starts skips rendering; the UI block checks the
            // number again before publishing.
            if (v != version.get()) return@execute
            val bmp = runCatching { FingerprintProcessor.render(p, ps) }
                .onFailure { Log.w(TAG, "render", it) }
                .getOrElse {
                    // Only the newest job hides the spinner and reports the error, so an old
                    // failure cannot hide a newer render in progress.
                    ui {
                        if (v == version.get()) {
                            binding.busy.visibility = View.GONE
                            toast("No se pudo dibujar la huella: ${it.message}")
                        }
                    }
                    return@execute
                }
            ui {
                // Descartar si hubo otro cambio mientras renderizaba.
                if (v == version.get()) {
                    current = bmp
                    binding.busy.visibility = View.GONE
                    showCurrent()
                }
            }
        }
    }

    private fun alive() = !isFinishing && !isDestroyed && !worker.isShutdown
    /**
     * The block is dropped if the activity stopped being alive between posting and running.
     */
    private fun ui(block: () -> Unit) = runOnUiThread { if (alive()) block() }

    private fun showQuality(q: Int) {
        // 70 and above is green, 45 to 69 amber, below 45 red; e.g. 50 shows the amber advice.
        val (color, advice) = when {
            q >= 70 -> Color.parseColor("#3DD68C") to "Crestas nítidas."
            q >= 45 -> Color.parseColor("#F5B94A") to "Se puede usar; con más luz y quieto saldrá mejor."
            else -> Color.parseColor("#FF6B6B") to "Borrosa o sin dedo: repite con la linterna y enfocando."
        }
        binding.quality.setTextColor(color)
        binding.quality.text = "Calidad (orientativa): $q/100 · ${FingerprintProcessor.qualityLabel(q)}\n$advice"
    }

    private fun showReport(r: QualityReport.Report?) {
        if (r == null) { binding.issues.visibility = View.GONE; return }
        binding.issues.visibility = View.VISIBLE
        binding.issues.text = if (r.ok)
            "✓ Sin problemas detectados: buena luz, enfoque y cobertura."
        else "Qué mejorar:\n${r.summary()}"
    }

    private fun showPattern(r: PatternClassifier.Resultado?) {
        // No result or an undetermined class hides both the text and the crop switch.
        if (r == null || r.clase == PatternClassifier.Clase.NO_DETERMINADO) {
            binding.pattern.visibility = View.GONE
            binding.center.visibility = View.GONE
            return
        }
        binding.pattern.visibility = View.VISIBLE
        binding.pattern.text = "Patrón (orientativo): ${r.etiqueta()}\n${r.explicacion}"
        binding.center.visibility = if (InkPipeline.hasCore(r)) View.VISIBLE else View.GONE
        // If the switch was already checked, this render applies the crop now that the core is
        // known.
        if (binding.center.visibility == View.VISIBLE) rerender()
    }

    private fun showCurrent() {
        // Only swaps bitmaps; no render is queued.
        binding.result.setImageBitmap(if (binding.showOriginal.isChecked) original else current)
    }

    // --- Guardado ---

    /** Etiqueta textual del patrón que se guarda con la huella. */
    private fun patternLabel(): String {
        val r = pattern ?: return ""
        if (r.clase == PatternClassifier.Clase.NO_DETERMINADO) return ""
        // A probable class appends " (probable)"; no pattern or an undetermined one saves an empty
        // label.
        return r.clase.nombre + if (r.probable) " (probable)" else ""
    }

    private fun save() {
        // Saves the same field as the preview, with enhancement and crop, using the current
        // controls.
        val p = field() ?: return
        val ps = params()
        val hires = binding.hires.isChecked
        // A blank name falls back to "Mi huella".
        val name = binding.name.text?.toString()?.trim().orEmpty().ifEmpty { "Mi huella" }
        val finger = binding.finger.selectedItem?.toString().orEmpty()
        val pat = patternLabel()
        binding.save.isEnabled = false
        binding.busy.visibility = View.VISIBLE

        worker.execute {
            try {
                // The 2× request is passed to safeFactor; upscaling happens only when it returns
                // more than 1.
                val factor = if (hires) FieldUpscaler.safeFactor(p.w, p.h, 2) else 1
                val finalField = if (factor > 1) {
                    FieldUpscaler.upscale(p, factor)
                } else {
                    p
                }
                val base = FingerprintProcessor.render(finalField, ps)
                // Stores the prepared field's quality, or -1 if it is missing.
                Store.add(this, Kind.HUELLA, name, finger, base, prepared?.quality ?: -1, pat)
                Log.i(TAG, "guardada ${base.width}x${base.height} (factor $factor) patrón='$pat'")
                runOnUiThread {
                    toast("Huella guardada (${base.width}×${base.height} px)")
                    setResult(RESULT_OK)
                    finish()
                }
            } catch (e: Throwable) {
                // Re-enables save so the user can try again.
                ui {
                    binding.save.isEnabled = true
                    binding.busy.visibility = View.GONE
                    toast("No se pudo guardar: ${e.message}")
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown runs already queued jobs, but alive() is then false, so their ui blocks are
        // dropped.
        worker.shutdown()
        // Deletes the photo only when really finishing, not on recreation, and never for a photo
        // opened from the list.
        if (isFinishing && !intent.getBooleanExtra(EXTRA_FROM_LIST, false)) {
            intent.getStringExtra(EXTRA_PATH)?.let { File(it).delete() }
        }
    }

    companion object {
        const val EXTRA_PATH = "path"
        const val EXTRA_FINGER = "finger"
        const val EXTRA_FROM_CAMERA = "fromCamera"
        const val EXTRA_FROM_LIST = "fromList"
        private const val TAG = "OptiHuella"

        /**
         * List order is the index space used by EXTRA_FINGER.
         */
        val FINGERS = listOf(
            "Índice derecho", "Pulgar derecho", "Medio derecho", "Anular derecho", "Meñique derecho",
            "Índice izquierdo", "Pulgar izquierdo", "Medio izquierdo", "Anular izquierdo", "Meñique izquierdo",
        )

        /** Azul tinta para exportar. */
        private val BLUE = Color.parseColor("#1A3A8F")
    }
}
