/*
 * Runs the app's home screen: a two-column grid of saved fingerprints and signatures, plus entry
 * points for capture, import, signing documents, a signature menu and a first-run wizard. Imported
 * photos are sent to a splitter on a single background thread. When two or more fingers are found,
 * each is cropped to its own temporary file and offered in a dialog that hands one at a time to
 * ProcessActivity. Exports (SVG, PNG, PDF sheets) are generated off the UI thread and then shared,
 * saved with a system "Save as" picker, or deleted. Pending selections, the signature photo and an
 * unsaved export are written to the instance state so they survive rotation, and files holding
 * biometric images are deleted once they are no longer needed.
 */
package com.lanlenix.optihuella

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupMenu
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanlenix.optihuella.databinding.ActivityMainBinding
import com.lanlenix.optihuella.databinding.ItemSavedBinding
import java.io.File
import java.util.concurrent.Executors

/**
 * Every background task goes through worker, and each task that returns to the UI either checks
 * alive() first or is started from a listener.
 */
class MainActivity : BaseActivity() {

    /**
     * Set in onCreate after restoreState, so it must not be touched by the restore path.
     */
    private lateinit var b: ActivityMainBinding
    /**
     * A single thread, so decoding, splitting, exporting, deleting and thumbnail loading run one
     * after another, in the order they were queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Created once per Activity; its items are swapped wholesale by refresh and onLocked.
     */
    private val adapter = Adapter()

    // Los lanzadores de resultados se registran al construir la Activity.
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        // ¿Hay varias huellas juntas? Entonces se recorta cada una por separado.
        uri?.let { detectFingers(it) }
    }

    // Selección vigente del cuadro de "encontré varias huellas" (sobrevive a la rotación).
    private val pendingFingers = ArrayList<Pending>()
    /**
     * The source photo of the current multi-finger selection, reopened in CropActivity when the
     * user picks the manual-crop row.
     */
    private var pendingUri: Uri? = null
    /**
     * Kept so a second showPendingFingers call can tell the dialog is already open and so
     * onDestroy can dismiss it.
     */
    private var pendingDialog: AlertDialog? = null
    /**
     * The number of fingers found at first, compared with the remaining count to pick the dialog
     * title.
     */
    private var pendingTotal = 0

    // Cada huella separada se abre en ProcessActivity: si vuelve con éxito se
    // borra su archivo para no acumular recortes.
    private var processing: Pending? = null
    /**
     * Only RESULT_OK consumes a finger; any other result keeps it in the list so it can be chosen
     * again.
     */
    private val processFinger =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            val p = processing
            // Cleared in every case so showPendingFingers, which returns early while a finger is
            // processing, can show the rest again.
            processing = null
            if (p != null && r.resultCode == RESULT_OK) {
                // Pending is a data class, so remove matches by file and label, not by identity.
                pendingFingers.remove(p)
                p.file.delete()
                // When the last finger is done this resets the URI and total too; its file
                // deletion has nothing left to delete.
                if (pendingFingers.isEmpty()) clearPendingFingers()
            }
        }

    // Firma a mano: desde la Galería…
    private val pickSigPhoto =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            uri?.let { startActivity(Intent(this, CropActivity::class.java).setData(it).putExtra(CropActivity.EXTRA_SIGNATURE, true).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)) }
        }

    // …o desde la cámara (foto de la firma en papel).
    private var sigPhoto: File? = null
    /**
     * The file is created in launchSigCamera before launch and read back from sigPhoto here,
     * because TakePicture only reports success.
     */
    private val takeSigPhoto =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            val f = sigPhoto; sigPhoto = null
            // Only a non-empty photo goes on to cropping, with its path passed along under
            // EXTRA_DELETE; a failed or empty capture is deleted here.
            if (ok && f != null && f.length() > 0) {
                val uri = FileProvider.getUriForFile(this, "$packageName.files", f)
                startActivity(Intent(this, CropActivity::class.java).setData(uri)
                    .putExtra(CropActivity.EXTRA_SIGNATURE, true).putExtra(CropActivity.EXTRA_DELETE, f.absolutePath)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } else f?.delete()
        }
    /**
     * If the permission is granted the camera launches right away; if it is refused the user is
     * pointed to the Gallery option instead.
     */
    private val camPermSig =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) launchSigCamera() else toast("Sin permiso de cámara: elige la foto desde la Galería") }

    // "Guardar como…" para archivos ya generados (SVG / PNG / PDF).
    private var pendingOut: ExportActions.Out? = null
    /**
     * A CreateDocument contract is fixed to one MIME type, so there is one launcher per export
     * type, each registered while the Activity is built.
     */
    private val saveSvg = saveAsLauncher("image/svg+xml")
    private val savePng = saveAsLauncher("image/png")
    private val savePdf = saveAsLauncher("application/pdf")

    /**
     * The read grant is added so CropActivity can open a URI that this Activity received from the
     * picker or the file provider.
     */
    private fun openCrop(uri: Uri) {
        startActivity(Intent(this, CropActivity::class.java).setData(uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /**
     * A toast is shown at once; the split runs on worker and the result is handled back on the UI
     * thread.
     */
    private fun detectFingers(uri: Uri) {
        toast("Buscando huellas en la foto…")
        worker.execute {
            // Any exception thrown while splitting is logged and treated as an empty list, so the
            // photo falls through to the manual crop.
            val regions = runCatching { splitFingers(uri) }
                .onFailure { Log.w("OptiHuella", "separar", it) }
                .getOrElse { emptyList() }
            runOnUiThread {
                // The crop files have already been written at this point, so they are deleted here
                // rather than left in the temporary folder.
                if (!alive()) {       // rotar mientras detectaba: no mostrar diálogo ni tocar UI
                    regions.forEach { it.file.delete() }; return@runOnUiThread
                }
                // splitFingers already returns an empty list for fewer than two regions, so a
                // single finger or a failed detection ends up in the normal crop.
                if (regions.size < 2) { openCrop(uri); return@runOnUiThread }  // 0/1 → flujo normal
                // Reemplaza cualquier selección previa sin filtrar sus archivos.
                clearPendingFingers()
                // pendingTotal records the starting count: with 4 fingers found, the dialog title
                // reads "Se ven 4" until one is processed.
                pendingFingers.addAll(regions); pendingTotal = regions.size; pendingUri = uri
                showPendingFingers()
            }
        }
    }

    /** Separa cada huella de la foto y la guarda recortada en la carpeta temporal (off-main). */
    private fun splitFingers(uri: Uri): List<Pending> {
        // If decoding returns null, nothing is cropped and detectFingers opens the normal crop.
        val src = Images.decode(this, uri) ?: return emptyList()
        // El splitter trabaja sobre una copia de 1400 px como máximo.
        val k = minOf(1f, 1400f / maxOf(src.width, src.height))
        // Each side is kept at least 1 px so a very thin image still yields a valid bitmap.
        val work = if (k < 1f) Bitmap.createScaledBitmap(
            src, (src.width * k).toInt().coerceAtLeast(1),
            (src.height * k).toInt().coerceAtLeast(1), true) else src
        // The ARGB pixels are read in one row-major pass (stride = width) and converted to
        // grayscale, which is what the splitter takes.
        val px = IntArray(work.width * work.height)
        work.getPixels(px, 0, work.width, 0, 0, work.width, work.height)
        val gray = GrayImage.fromArgb(px, work.width, work.height)
        // The boxes that come back are in working-copy pixels, and their margins are scaled below.
        val res = MultiFingerSplitter.separar(gray.pixels, work.width, work.height)
        Log.i("OptiHuella", "separar ${work.width}x${work.height}: " +
            "${res.regiones.size} huellas, confianza ${res.confianza}, ${res.milisegundos} ms")

        // Las cajas salen en la copia reducida: se llevan a la original antes de recortar.
        val inv = src.width.toFloat() / work.width
        // La copia reducida ya no hace falta: se libera su memoria cuanto antes.
        if (work !== src) work.recycle()
        // Fewer than two regions means there is nothing to separate, so the full-size bitmap is
        // freed and nothing is written.
        if (res.regiones.size < 2) {
            src.recycle()
            return emptyList()
        }

        // mkdirs is called each time because the temporary folder may have been wiped between
        // runs.
        val dir = Temp.fingersDir(this).apply { mkdirs() }
        // Each region becomes one JPEG on disk, and the list keeps the splitter's region order and
        // numbering.
        val crops = res.regiones.mapIndexed { i, e ->
            val l = (e.margenIzq * inv).toInt().coerceIn(0, src.width - 1)
            val t = (e.margenArriba * inv).toInt().coerceIn(0, src.height - 1)
            // Right and bottom are clamped to at least one pixel past left and top, so the crop
            // width and height are never zero even for a degenerate box.
            val r = (e.margenDer * inv).toInt().coerceIn(l + 1, src.width)
            val btm = (e.margenAbajo * inv).toInt().coerceIn(t + 1, src.height)
            // Sizes are derived from the clamped edges, so the rectangle always lies inside src.
            val crop = Bitmap.createBitmap(src, l, t, r - l, btm - t)
            // Time plus index keeps names unique within one split and across repeated imports.
            val f = File(dir, "dedo_${System.currentTimeMillis()}_$i.jpg")
            // The stream is closed by use even if compress throws.
            f.outputStream().use { crop.compress(Bitmap.CompressFormat.JPEG, 96, it) }
            // createBitmap can return the source itself when the box covers the whole image, so a
            // crop is recycled only when it is a separate bitmap.
            if (crop !== src) crop.recycle()
            Pending(f, "Huella ${i + 1} de ${res.regiones.size} (contando desde la izquierda)")
        }
        // Recycled only after every crop has been cut from it.
        src.recycle()
        return crops
    }

    /**
     * Can be called from several places, so each guard below keeps a second dialog from being
     * stacked.
     */
    private fun showPendingFingers() {
        if (!alive() || pendingFingers.isEmpty()) return
        // While a finger is out in ProcessActivity the dialog stays closed, even if onUnlocked
        // asks for it.
        if (processing != null) return   // un recorte en curso: cuando regrese se muestra el resto
        if (pendingDialog?.isShowing == true) return  // ya abierto
        // The manual-crop option is appended last, so its index always equals pendingFingers.size.
        val labels = pendingFingers.map { it.label }.toMutableList().apply { add("Recortar la foto a mano") }
        // Con una selección parcial el título muestra las que quedan.
        val title = when {
            // Example: total 3 with 3 left is the first view, 1 left gives the singular title, and
            // 2 left gives "Quedan 2".
            pendingFingers.size == pendingTotal -> "Se ven ${pendingFingers.size} huellas: elige cuál procesar"
            pendingFingers.size == 1 -> "Queda 1 huella por procesar"
            else -> "Quedan ${pendingFingers.size} huellas por procesar"
        }
        // The dialog is not cancelable, so it can only close through a row or "Terminar".
        pendingDialog = showSecure(AlertDialog.Builder(this).setTitle(title)
            .setItems(labels.toTypedArray()) { _, i ->
                if (i == pendingFingers.size) {     // recorte manual (la última fila)
                    // The URI is read before clearing, because clearPendingFingers sets it to
                    // null.
                    val u = pendingUri; clearPendingFingers(); if (u != null) openCrop(u)
                } else {
                    val p = pendingFingers[i]
                    // Recorded before launch so the result callback knows which finger to remove
                    // and onSaveInstanceState can save it.
                    processing = p
                    processFinger.launch(Intent(this, ProcessActivity::class.java)
                        .putExtra(ProcessActivity.EXTRA_PATH, p.file.absolutePath)
                        .putExtra(ProcessActivity.EXTRA_FROM_CAMERA, false)
                        .putExtra(ProcessActivity.EXTRA_FROM_LIST, true))
                }
            }
            .setNegativeButton("Terminar") { _, _ -> clearPendingFingers() }
            .setCancelable(false))
    }

    /**
     * Resets all multi-finger state together, so none of the fields is left pointing at a deleted
     * file.
     */
    private fun clearPendingFingers() {
        pendingFingers.forEach { it.file.delete() }   // se borran los recortes biométricos
        // processing is cleared too, so a result that arrives later finds nothing to remove.
        pendingFingers.clear(); pendingUri = null; pendingTotal = 0
        processing = null
    }

    // La selección multi-huella y su progreso se guardan para sobrevivir a la rotación.
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // Paths and labels are stored as two parallel lists in the same order, and restoreState
        // zips them back together.
        out.putStringArrayList("pf_files", ArrayList(pendingFingers.map { it.file.absolutePath }))
        out.putStringArrayList("pf_labels", ArrayList(pendingFingers.map { it.label }))
        out.putInt("pf_total", pendingTotal)
        out.putString("pf_uri", pendingUri?.toString())
        // Saved as a path, because a Pending cannot go into a Bundle; it is matched back against
        // the restored list.
        out.putString("pf_processing", processing?.file?.absolutePath)
        // If the camera is still open after a rotation, the TakePicture callback can still find
        // its target file.
        out.putString("sig_photo", sigPhoto?.absolutePath)   // la cámara sigue abierta con la foto de la firma
        pendingOut?.let {   // un PDF/SVG generado a medio "Guardar como…": sobrevivir a la rotación
            out.putString("po_file", it.file.absolutePath)
            out.putString("po_mime", it.mime)
            out.putString("po_title", it.title)
        }
    }

    /**
     * Called from onCreate before the layout is inflated; it restores data only and does not show
     * dialogs.
     */
    private fun restoreState(s: Bundle?) {
        if (s == null) return
        // Solo se reanudan los archivos que siguen en disco; si ya no queda ninguno, se avisa.
        val files = s.getStringArrayList("pf_files") ?: emptyList<String>()
        // zip stops at the shorter list, and a path whose file no longer exists is dropped instead
        // of restored.
        val found = files
            .zip(s.getStringArrayList("pf_labels") ?: emptyList())
            .mapNotNull { (path, label) ->
                File(path).takeIf { it.exists() }?.let { Pending(it, label) }
            }
        pendingFingers.addAll(found)
        // Shown only when there was a saved selection and every one of its files is gone.
        if (files.isNotEmpty() && pendingFingers.isEmpty())
            toast("Las huellas separadas se borraron por seguridad al cerrarse la app: vuelve a elegir la foto")
        // El total inicial decide el título del cuadro aunque solo queden algunas.
        pendingTotal = s.getInt("pf_total", found.size)
        pendingUri = s.getString("pf_uri")?.let(Uri::parse)
        val proc = s.getString("pf_processing")
        // A finger that was being processed is restored only if its file survived; otherwise
        // processing stays null and the dialog can reopen.
        processing = proc?.let { path -> found.firstOrNull { it.file.absolutePath == path } }  // puede haberse borrado
        // Restored even if the file is missing; the TakePicture callback checks its length before
        // using it.
        sigPhoto = s.getString("sig_photo")?.let(::File)
        val po = s.getString("po_file")
        // An unsaved export is restored only while its file is still on disk.
        if (po != null && File(po).exists())
            pendingOut = ExportActions.Out(File(po), s.getString("po_mime") ?: "", s.getString("po_title") ?: "")
    }

    /**
     * Called while properties are initialised, so every launcher is registered before the Activity
     * starts, as registerForActivityResult requires.
     */
    private fun saveAsLauncher(mime: String) =
        registerForActivityResult(ActivityResultContracts.CreateDocument(mime)) { dest: Uri? ->
            val out = pendingOut
            pendingOut = null
            // A result with nothing pending, for example after pendingOut was not restored, does
            // nothing.
            if (out == null) return@registerForActivityResult   // nada pendiente de guardar
            // A null destination means the user backed out of the picker, and the generated file
            // is removed.
            if (dest == null) { out.file.delete(); return@registerForActivityResult }
            worker.execute {
                // Any exception thrown while copying counts as a failure.
                val ok = runCatching { ExportActions.copyTo(this, out, dest) }.isSuccess
                // The source is deleted whether the copy succeeded or failed.
                out.file.delete()
                // The Activity may have been destroyed while copying, so the result toast appears
                // only if it is still alive.
                runOnUiThread { if (alive()) toast(if (ok) "Guardado" else "No se pudo guardar") }
            }
        }

    // Worker pool de 1 hilo: runOnUiThread ≠ "seguro", hay que mirar el estado de la Activity.
    private fun alive() = !isFinishing && !isDestroyed

    // ── Firma a mano (dibujar · foto · galería) ──────────────────────────────
    private fun launchSigCamera() {
        // The timestamp keeps repeated captures from writing over each other.
        val f = File(Temp.scanDir(this).apply { mkdirs() }, "firma_${System.currentTimeMillis()}.jpg")
        sigPhoto = f
        // sigPhoto is set before launch so both the result callback and onSaveInstanceState can
        // see the target file.
        takeSigPhoto.launch(FileProvider.getUriForFile(this, "$packageName.files", f))
    }

    private fun signatureMenu() {
        showSecure(AlertDialog.Builder(this).setTitle("Añadir firma").setItems(
            arrayOf(
                "Dibujar con el dedo",
                "Hacer foto a mi firma en papel",
                "Elegir foto de la Galería"
            )
        ) { _, which ->
            when (which) {
                0 -> startActivity(Intent(this, SignatureActivity::class.java))
                // The camera starts directly if permission is already granted; otherwise the
                // request result decides through camPermSig.
                1 -> if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) launchSigCamera()
                     else camPermSig.launch(Manifest.permission.CAMERA)
                else -> pickSigPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything can show a dialog; the dialogs themselves come later from
        // onUnlocked.
        restoreState(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        // A two-column grid; each cell's thumbnail is loaded off the UI thread in the Adapter.
        b.list.layoutManager = GridLayoutManager(this, 2)
        b.list.adapter = adapter

        b.scan.setOnClickListener { startActivity(Intent(this, CaptureActivity::class.java)) }

        b.importPhoto.setOnClickListener {
            pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }

        b.sign.setOnClickListener { signatureMenu() }

        // Row 0 opens an existing PDF or photo in StampActivity; any other row scans paper in
        // ScanActivity.
        b.stampPdf.setOnClickListener {
            showSecure(AlertDialog.Builder(this).setTitle("Firmar documento").setItems(
                arrayOf("Abrir un PDF o una foto del teléfono", "Escanear un documento en papel con la cámara")
            ) { _, which ->
                startActivity(Intent(this,
                    if (which == 0) StampActivity::class.java else ScanActivity::class.java))
            })
        }

        b.menu.setOnClickListener { showMenu(it) }
        b.brand.setOnClickListener { startActivity(Intent(this, AboutActivity::class.java)) }
    }

    // Al desbloquear: lista, limpieza de compartidos viejos y el cuadro pendiente o el asistente.
    override fun onUnlocked() {
        // The list is reloaded each time the screen is unlocked, because onLocked empties it.
        refresh()
        // Runs on worker, so it waits its turn behind any work already queued.
        worker.execute { Temp.wipeOldShares(this) }   // compartidos viejos, borrados en silencio
        // A pending finger selection takes priority; the wizard is checked only when there is
        // none.
        if (pendingFingers.isNotEmpty()) showPendingFingers() else onboardingStep()
    }

    // ── Asistente de primera ejecución ───────────────────────────────────────
    // Pasos: 0 bienvenida → 1 datos → 2 firma → 3 huella → 4 listo; -1 terminado.
    private fun prefs() = getSharedPreferences("prefs", MODE_PRIVATE)
    /**
     * With no saved step, the wizard starts at 0 only if there are no stored items; otherwise it
     * counts as finished (-1).
     */
    private fun step() = prefs().getInt("onboarding", if (Store.all(this).isEmpty()) 0 else -1)
    private fun setStep(s: Int) = prefs().edit().putInt("onboarding", s).apply()
    /**
     * True while a wizard dialog is on screen; the dismiss listener at 339 clears it.
     */
    private var onboardingShowing = false
    private var onboardingDialog: AlertDialog? = null

    /**
     * Lets the menu reset the wizard to step 0 even after it has finished.
     */
    private fun startOnboarding() { setStep(0); onboardingStep() }

    private fun onboardingStep() {
        // step() is read twice; the when block below reads the stored value again.
        if (onboardingShowing || step() < 0) return   // no apilar diálogos (doble onUnlocked)
        // Buttons that chain to the next step clear onboardingShowing first. The dismiss listener
        // only fires after the click, so the flag would still be true and onboardingStep would
        // return at once. That late listener then leaves the flag of the next step's dialog alone.
        val dlg = AlertDialog.Builder(this).setCancelable(false)
        when (step()) {
            0 -> dlg.setTitle("Bienvenido a OptiHuella").setMessage("En 3 pasos dejas todo listo para firmar documentos:\n\n1. Tus datos (nombre y documento de identidad) para el bloque de firma\n2. Tu firma, dibujada con el dedo\n3. Tu huella, con la cámara\n\nTodo queda cifrado y solo en este teléfono.")
                .setPositiveButton("Empezar") { _, _ -> setStep(1); onboardingShowing = false; onboardingStep() }
                .setNegativeButton("Ahora no") { _, _ -> setStep(-1) }
            // Step 1 shows no dialog here, so onboardingShowing is never set and has nothing to
            // clear.
            1 -> {
                // Moved to step 2 before the profile editor opens, so its callback continues with
                // the signature step.
                setStep(2)   // el siguiente paso se muestra desde el callback de los datos
                SignatureBlock.editProfile(this) { onboardingStep() }
                return
            }
            2 -> dlg.setTitle("Paso 2 de 3 · Tu firma").setMessage("Firma con el dedo como en papel. Consejo: gira el teléfono y usa todo el recuadro.")
                // step=3 antes de lanzar: al volver, el asistente sigue con la huella.
                .setPositiveButton("Dibujar firma") { _, _ -> setStep(3); startActivity(Intent(this, SignatureActivity::class.java)) }
                .setNegativeButton("Saltar") { _, _ -> setStep(3); onboardingShowing = false; onboardingStep() }
            // "Escanear huella" sets step 4 before leaving, so the next onboardingStep call shows
            // the closing dialog.
            3 -> dlg.setTitle("Paso 3 de 3 · Tu huella").setMessage("Limpia y seca el dedo, pon la yema en el óvalo con la linterna encendida y toca para enfocar.")
                .setPositiveButton("Escanear huella") { _, _ -> setStep(4); startActivity(Intent(this, CaptureActivity::class.java)) }
                .setNegativeButton("Saltar") { _, _ -> setStep(4); onboardingShowing = false; onboardingStep() }
            else -> dlg.setTitle("¡Listo!").setMessage("Ya puedes firmar: pulsa \"Firmar documento\", abre o escanea el papel y usa + Bloque (firma + datos + huella) o + Rúbrica para todas las páginas.\n\nPuedes repetir este asistente desde el menú ⋮.")
                .setPositiveButton("Entendido") { _, _ -> setStep(-1) }
        }
        // Set only for steps that build a dialog; step 1 has already returned above.
        onboardingShowing = true
        onboardingDialog = showSecure(dlg.setOnDismissListener { if (it === onboardingDialog) onboardingShowing = false })
    }

    /**
     * Clears what is on screen without touching storage; refresh reloads it on unlock.
     */
    override fun onLocked() {
        adapter.items = emptyList(); adapter.notifyDataSetChanged()
    }

    /**
     * Reads Store on the calling thread, and sets the empty-state view from the same list.
     */
    private fun refresh() {
        val all = Store.all(this)
        adapter.items = all
        adapter.notifyDataSetChanged()
        b.empty.visibility = if (all.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showMenu(anchor: View) {
        val popup = PopupMenu(this, anchor)
        // Read once when the menu opens, and used for both the label and the toggle.
        val shield = Prefs.secure(this)
        // Arguments are group, id, order, title; ids 7 and 4 share order 0, and when() dispatches
        // on the id.
        popup.menu.add(0, 7, 0, "Ficha de huellas en PDF (10 dedos)")
        popup.menu.add(0, 4, 0, "Mis datos (bloque de firma)")
        popup.menu.add(0, 1, 1, if (shield) "Permitir capturas de pantalla" else "Bloquear capturas de pantalla")
        popup.menu.add(0, 2, 2, "Sobre la validez legal")
        popup.menu.add(0, 3, 3, "Consejos para una buena huella")
        popup.menu.add(0, 5, 4, "Asistente de inicio")
        popup.menu.add(0, 6, 5, "Acerca de OptiHuella")
        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                7 -> tenPrintDialog()
                // shield still holds the old value, so the toast reports the new state: true
                // before means screenshots are now allowed.
                1 -> { Prefs.setSecure(this, !shield); applySecure()
                       toast(if (shield) "Capturas permitidas" else "Capturas bloqueadas") }
                2 -> info("Validez legal", LEGAL)
                3 -> info("Consejos", TIPS)
                4 -> SignatureBlock.editProfile(this) { toast("Datos guardados") }
                5 -> startOnboarding()
                6 -> startActivity(Intent(this, AboutActivity::class.java))
            }
            true
        }
        popup.show()
    }

    // Diálogo informativo con un solo botón.
    private fun info(title: String, msg: String) =
        showSecure(AlertDialog.Builder(this).setTitle(title).setMessage(msg)
            .setPositiveButton("Entendido", null))

    /**
     * Actions are matched by their label text, so the fixed entries must stay in the same order as
     * opts[0]…opts[6].
     */
    private fun options(item: Item) {
        // The option to switch between fingerprint and signature is offered only for items with
        // this exact name.
        val reclassify = item.name == "Recuperada"
        val opts = mutableListOf(
            "Usar para firmar un documento",
            "Compartir (transparente, para documentos)",
            "Compartir con fondo blanco (WhatsApp)",
            "Compartir con marca de agua \"Solo para…\"",
            "Guardar copia en Galería",
            "Exportar en alta calidad (vectorial SVG o PNG de impresión)",
            "Renombrar"
        )
        // The label offers the opposite kind: a fingerprint can be marked as a signature, and the
        // reverse.
        if (reclassify) opts.add("Marcar como " + if (item.kind == Kind.HUELLA) "firma" else "huella")
        opts.add("Eliminar")

        showSecure(AlertDialog.Builder(this).setTitle(item.name).setItems(opts.toTypedArray()) { _, which ->
            when (opts[which]) {
                opts[0] -> startActivity(
                    Intent(this, StampActivity::class.java).putExtra("item", item.id))
                opts[1] -> share(item, false)
                opts[2] -> share(item, true)
                opts[3] -> shareWithMark(item)
                opts[4] -> exportDialog(item)
                opts[5] -> hiResDialog(item)
                opts[6] -> rename(item)
                "Eliminar" -> confirmDelete(item)
                else -> { Store.setKind(this, item, if (item.kind == Kind.HUELLA) Kind.FIRMA else Kind.HUELLA); refresh() }
            }
        })
    }

    /**
     * The typed text goes through Watermark.text and is shared with a white background.
     */
    private fun shareWithMark(item: Item) {
        val input = EditText(this).apply {
            hint = "¿Para qué documento? (ej. Contrato arriendo)"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        showSecure(AlertDialog.Builder(this).setTitle("Marca de agua")
            .setMessage("Se escribirá encima: \"Solo para: <documento> · fecha de hoy\".").setView(input)
            .setPositiveButton("Compartir") { _, _ -> share(item, true, Watermark.text(input.text.toString())) }
            .setNegativeButton("Cancelar", null))
    }

    /**
     * The share intent is built on worker because it prepares a file, and it is started on the UI
     * thread.
     */
    private fun share(item: Item, white: Boolean, mark: String? = null) {
        worker.execute {
            try {
                val intent = Store.shareIntent(this, item, white, mark)
                runOnUiThread { startActivity(intent) }
            } catch (t: Throwable) {
                // Un error al preparar el archivo se avisa en lugar de cerrar la app.
                runOnUiThread { toast("No se pudo compartir: ${t.message}") }
            }
        }
    }

    private fun confirmDelete(item: Item) {
        // The count of Gallery copies comes from item.gallery and is added to the message only
        // when there are some.
        val copies = if (item.gallery.isNotEmpty())
            "\n\nTambién se borran las ${item.gallery.size} copias que la app guardó en Galería." else ""
        showSecure(AlertDialog.Builder(this).setTitle("¿Eliminar \"${item.name}\"?")
            .setMessage("Se borra de la app.$copies Lo que hayas enviado a otras personas no se puede borrar desde aquí.")
            .setPositiveButton("Eliminar") { _, _ ->
                worker.execute { Store.delete(this, item); runOnUiThread { refresh() } }
            }
            .setNegativeButton("Cancelar", null))
    }

    private fun exportDialog(item: Item) {
        val choices = arrayOf(
            "Las dos (recomendado)", "Solo transparente (PNG, para documentos)", "Solo para ver (fondo blanco, JPG)")
        // Choosing a row opens a second confirmation before anything is written.
        showSecure(AlertDialog.Builder(this).setTitle("Guardar en Galería").setItems(choices) { _, which ->
            showSecure(AlertDialog.Builder(this).setTitle("Antes de guardar")
                .setMessage("En Galería, otras apps con permiso de fotos pueden verla, y si tienes copia en la nube (Samsung Cloud, OneDrive, Google Fotos) se subirá.\n\nSi luego la eliminas en OptiHuella, la app también borra estas copias de la Galería.")
                .setPositiveButton("Guardar") { _, _ ->
                    // Opción 1: solo la transparente; opción 2: solo la de fondo blanco.
                    worker.execute {
                        // Row 0 saves both versions, row 1 only the transparent one (second flag
                        // false), and row 2 only the white one (first flag false).
                        val ok = Store.exportToGallery(this, item, which != 2, which != 1)
                        runOnUiThread {
                            toast(if (ok) "Guardada en Galería › Imágenes › OptiHuella" else "No se pudo guardar"); refresh()
                        }
                    }
                }
                .setNegativeButton("Cancelar", null))
        })
    }

    /**
     * Row 0 is the SVG, so PNG row i uses sizes[i-1]: tapping row 2 exports sizes[1].
     */
    private fun hiResDialog(item: Item) {
        val sizes = ExportActions.pngSizes(item.kind)
        val labels = mutableListOf("Vectorial SVG — nítido a cualquier tamaño (imprenta, grabado, diseño)")
        labels.addAll(sizes.map { "PNG ${it.label}" })
        showSecure(AlertDialog.Builder(this).setTitle("Exportar en alta calidad").setItems(labels.toTypedArray()) { _, which ->
            generate("Preparando el archivo…", {
                if (which == 0) ExportActions.svg(this, item)
                else ExportActions.png(this, item, sizes[which - 1])
            }) { out -> deliver(out, null) }
        })
    }

    // ── Plantilla de impresión de 10 huellas ─────────────────────────────────
    private fun tenPrintDialog() {
        // Only items that have a finger assigned can be placed; the title shows how many of the 10
        // boxes are filled.
        val map = ExportActions.bestPerFinger(Store.all(this))
        if (map.isEmpty()) {
            info("Ficha de huellas", "Aún no tienes huellas guardadas con su dedo.\n\nEscanea cada dedo y elige cuál es en la lista \"Dedo\" antes de guardar: la ficha coloca cada huella en su casilla."); return
        }
        val profile = Profile.load(this)
        // The profile question is asked only if at least the name or the document number is filled
        // in.
        val hasProfile = profile.name.isNotBlank() || profile.cc.isNotBlank()
        // A4 o Carta: la ficha sirve a quien trabaja con papel americano también.
        val sizes = arrayOf(
            "A4",
            "Carta (EE. UU.)"
        )
        // The page size is chosen first; the profile question then comes inside the same click.
        showSecure(AlertDialog.Builder(this)
            .setTitle("Ficha de huellas (${map.size} de 10 dedos)")
            .setItems(sizes) { _, sizeIdx ->
                val pageSize = if (sizeIdx == 0) TenPrintLayout.PageSize.A4
                               else TenPrintLayout.PageSize.CARTA
        // Declared inside the click so it captures the chosen pageSize and the finger map.
        fun go(withProfile: Boolean) {
            generate("Creando la ficha…",
                { ExportActions.sheet(this, map, withProfile, pageSize) }) { s ->
                deliver(s.out, "Ficha con ${s.placed} de 10 dedos. Las casillas vacías quedan para entintar a mano.")
            }
        }
        // With no profile data the question is skipped and the sheet is made without it.
        if (!hasProfile) go(false)
        else showSecure(AlertDialog.Builder(this)
            .setTitle("¿Incluir tus datos?").setMessage("Se escribirán en la ficha tu nombre y documento de \"Mis datos\". Si dices que no, quedan renglones para rellenar a mano.")
            .setPositiveButton("Incluir") { _, _ -> go(true) }
            .setNegativeButton("Sin datos") { _, _ -> go(false) })
            })
    }

    /** Corre [work] fuera del hilo de UI y luego [done] en el hilo de UI, si la Activity sigue viva. */
    private fun <T> generate(msg: String, work: () -> T, done: (T) -> Unit) {
        // The toast appears before the work is queued, so it shows even if the worker is busy.
        toast(msg)
        worker.execute {
            val r = runCatching { work() }
            runOnUiThread {
                // Si la Activity ya no existe, se borra el archivo generado: lleva biometría.
                if (!alive()) {
                    // Any other result type has no file to clean up, and a failed run produced
                    // nothing.
                    when (val o = r.getOrNull()) {
                        is ExportActions.Out -> o.file.delete()
                        is ExportActions.SheetOut -> o.out.file.delete()
                        else -> {}
                    }
                    return@runOnUiThread
                }
                // done runs only on success; a failure shows its message instead.
                r.onSuccess { done(it) }
                    .onFailure { toast("No se pudo crear: ${it.message}") }
            }
        }
    }

    /**
     * The export whose "file ready" dialog is open, so onDestroy can delete it if the dialog never
     * closes normally.
     */
    private var openOut: ExportActions.Out? = null

    /** El archivo generado lleva biometría: acciones claras en vez de compartir al toque. */
    private fun deliver(out: ExportActions.Out, note: String?) {
        // The size label is computed before the dialog is built and shown under the file name.
        val sizeLabel = ExportActions.sizeLabel(out.file)
        openOut = out
        // Set by Share and Save as; the dismiss listener deletes the file only when it is still
        // false.
        var kept = false
        showSecure(AlertDialog.Builder(this)
            .setTitle("Archivo listo")
            .setMessage(listOfNotNull(note, "${out.file.name}\n$sizeLabel",
                "Contiene tu huella o firma: compártela solo con quien corresponda.").joinToString("\n\n"))
            .setPositiveButton("Compartir") { _, _ ->
                kept = true; openOut = null; startActivity(ExportActions.shareIntent(this, out))
            }
            .setNeutralButton("Guardar como…") { _, _ ->
                kept = true; openOut = null; pendingOut = out
                // Removes an underscore and a tag of six or more lowercase letters or digits
                // before the extension: "ficha_k3j9x2ab.pdf" becomes "ficha.pdf".
                val name = out.file.name.replace(Regex("_[0-9a-z]{6,}(\\.[a-z]+)\$"), "$1")
                // Any type that is neither SVG nor PNG goes to the PDF launcher.
                when (out.mime) {
                    "image/svg+xml" -> saveSvg.launch(name)
                    "image/png" -> savePng.launch(name)
                    else -> savePdf.launch(name)
                }
            }
            .setNegativeButton("Cerrar", null)
            .setOnDismissListener { if (!kept) out.file.delete(); if (openOut === out) openOut = null })
    }

    /**
     * Blank input is ignored after trimming, so a name made only of spaces is never saved.
     */
    private fun rename(item: Item) {
        val input = EditText(this).apply { setText(item.name); setSelectAllOnFocus(true) }
        showSecure(AlertDialog.Builder(this).setTitle("Renombrar").setView(input)
            .setPositiveButton("Guardar") { _, _ ->
                val text = input.text.toString().trim()
                if (text.isNotEmpty()) { Store.rename(this, item, text); refresh() }
            }
            .setNegativeButton("Cancelar", null))
    }

    /**
     * Inner class, so it can call options() and reach worker and runOnUiThread.
     */
    private inner class Adapter : RecyclerView.Adapter<Holder>() {
        var items: List<Item> = emptyList()
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            Holder(ItemSavedBinding.inflate(LayoutInflater.from(p.context), p, false))

        override fun onBindViewHolder(h: Holder, pos: Int) {
            val item = items[pos]
            // Cleared first so a recycled cell never shows another item's image while the new one
            // loads.
            h.v.thumb.setImageBitmap(null)   // celda reciclada: no mostrar la miniatura anterior
            h.v.title.text = item.name
            val kind = if (item.kind == Kind.HUELLA) "Huella" else "Firma"
            // Quality is shown only for fingerprints with a value of zero or more, and the pattern
            // only when it is not blank.
            val quality = if (item.kind == Kind.HUELLA && item.quality >= 0)
                " · calidad ${item.quality}" else ""
            val pattern = if (item.kind == Kind.HUELLA && item.pattern.isNotBlank())
                "\n${item.pattern}" else ""
            h.v.sub.text = "$kind · ${item.detail}$quality$pattern\n${item.dateText()}"
            // Decodificar a mitad de scroll se come cuadros: fuera del hilo de UI.
            val id = item.id
            // Thumbnails share the single worker, so they load after any export or delete already
            // queued.
            worker.execute {
                // A failed load gives null, and the cell stays blank.
                val thumb = runCatching { Store.loadThumb(this@MainActivity, item) }.getOrNull()
                runOnUiThread {
                    // The image is applied only if the holder is still bound to the same item id;
                    // otherwise a fast scroll would show the wrong thumbnail.
                    if (h.bindingAdapterPosition >= 0 && items.getOrNull(h.bindingAdapterPosition)?.id == id)
                        h.v.thumb.setImageBitmap(thumb)
                }
            }
            h.v.root.setOnClickListener { options(item) }
        }
    }

    /**
     * The order matters: dialogs and files are handled before super, and the worker is shut down
     * last.
     */
    override fun onDestroy() {
        pendingDialog?.dismiss(); pendingDialog = null
        // Deleted even on rotation, because the "file ready" dialog is not restored.
        openOut?.file?.delete(); openOut = null   // PDF/SVG de biometría nunca sobreviven la Activity
        // On rotation the cropped fingers and the unsaved export stay on disk for restoreState;
        // only a real finish deletes them.
        if (isFinishing) {
            clearPendingFingers()
            pendingOut?.file?.delete()   // biometría jamás queda huérfana en cache
        }
        super.onDestroy()
        // shutdown lets tasks already queued run; their UI callbacks check alive() or have nothing
        // to touch.
        worker.shutdown()
    }

    /**
     * Holds the item's view binding so onBindViewHolder can reach its views.
     */
    private inner class Holder(val v: ItemSavedBinding) : RecyclerView.ViewHolder(v.root)

    /** Dedo recortado pendiente de pasar por ProcessActivity (multi-huella). */
    private data class Pending(val file: File, val label: String)

    companion object {
        /**
         * Shown by info() from the menu's "Sobre la validez legal" entry.
         */
        const val LEGAL = "La imagen de tu huella junto a tu firma manuscrita sirve para documentos privados (contratos entre particulares, autorizaciones, cartas, formularios) cuando la otra parte la acepta.\n\nNo es una \"firma digital certificada\" ni una firma electrónica cualificada. Para trámites que la exigen (administración pública, impuestos, algunos bancos, notarías, licitaciones) necesitas un certificado emitido por un prestador de confianza acreditado en tu país, o la validación que haga la notaría o entidad correspondiente. Consulta qué admite cada trámite.\n\nTu huella es un dato biométrico: compártela solo con quien corresponda. Al compartir, no uses la opción \"Copiar\": la imagen quedaría en el portapapeles del teléfono.\n\nDentro de los PDF firmados la huella va a la resolución justa para imprimir (300 ppp), no a la resolución completa. Al guardar puedes añadir una marca de agua \"Solo para…\".\n\nEn el teléfono, tus huellas y firmas se guardan cifradas con una clave del chip seguro: una copia de los archivos no se puede abrir en otro dispositivo."

        /**
         * Shown by info() from the menu's "Consejos" entry.
         */
        const val TIPS = "• Lava y seca el dedo; la piel un poco húmeda (sin agua) marca mejor las crestas.\n• Linterna encendida y a unos 10–12 cm; usa el zoom 2× para no acercarte demasiado.\n• Toca la yema en la pantalla para enfocar y espera 1 segundo quieto.\n• Sigue el mensaje de abajo: cuando el óvalo se pone verde y el anillo se completa, la foto se hace sola (puedes apagar el disparo automático). Se hacen 3 fotos y se guarda la más nítida.\n• En \"Huella desde foto\" puedes usar una foto con varios dedos: la app separa cada huella.\n• Fondo oscuro detrás del dedo.\n• Si sale borrosa, prueba \"Invertir crestas\" y sube la nitidez.\n• Con la cámara de Samsung en modo macro también puedes hacer la foto y usar \"Huella desde foto\"."
    }
}
