/*
 * Hosts the picture editor. onCreate decides whether the picture comes from the crop screen or
 * from the URI stored in the preferences, builds a GraffitiView with it and sizes the container to
 * the view's size. Every control forwards a value or mode to that view: clicks through onClick,
 * seek bars through onSeek. showPanel keeps at most one panel open. A whole-picture effect is
 * previewed from a backup and then either kept as an action or restored. Undo and redo call
 * runEditAction, whose result code sets the two buttons' enabled state.
 */
package jp.co.lanrano.android.app.quick.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.crop.AppUtils
import app.crop.ResourceIds
import jp.co.lanrano.android.app.quick.GraffitiView
import jp.co.lanrano.android.app.quick.R
import kotlin.jvm.internal.Ref
import prefs.AppPrefs
import java.io.File
import java.io.FileOutputStream

/**
 * The editor: shows the picture in a GraffitiView and offers one control for each of its edits.
 */
class AEdit : AppCompatActivity(), View.OnClickListener {

    /** True when opened from ACrop's done, so GraffitiView loads the saved crop. */
    @JvmField var useStoredImage = false
    /** True while the tools menu is shown; a touch on the picture closes it. */
    @JvmField var menuOpen = false
    /** True while a whole-picture effect is previewed; GraffitiView ignores touches then. */
    @JvmField var processing = false

    /**
     * Nullable so that listener calls arriving after onDestroy, which clears it, do nothing.
     */
    private var graffitiView: GraffitiView? = null
    private lateinit var container: RelativeLayout
    private lateinit var topBar: View
    private lateinit var menuPanel: View
    private lateinit var wholePanel: View
    private lateinit var adjustPanel: View
    private lateinit var offsetPanel: View
    private lateinit var undoButton: Button
    private lateinit var redoButton: Button
    private lateinit var compareButton: CompoundButton
    private lateinit var wholeLevel: SeekBar
    /**
     * The tool code passed to GraffitiView; 32 is used at the start and for any unmatched tool id.
     */
    private var toolType = 32
    /**
     * Set to toolType + 10 when editWhole is pressed, so the default tool's 32 gives 42, its
     * starting value.
     */
    private var wholeType = 42

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit)
        // The extra defaults to false, so any other caller edits the stored URI instead.
        useStoredImage = intent.getBooleanExtra("From_ACropActivity_Cropped", false)
        // Otherwise the picture is the one last saved under sharedUriPrefKey.
        val uri = if (useStoredImage) null else AppPrefs.getPreferences(applicationContext)
            .getString(getString(ResourceIds.sharedUriPrefKey), null)?.let { Uri.parse(it) }
        // setupViews assigns container and the panels, which addView and later calls need. The
        // lateinit fields would throw if read before it.
        setupViews()
        // The view loads the picture itself; on a failed load it calls backTopAct.
        val view = GraffitiView(this, uri)
        graffitiView = view
        container.addView(view)
        // Sizes the container to the view's own size; setImageSize ignores a zero width or height.
        setImageSize(view.viewW.toInt(), view.viewH.toInt())
    }

    override fun onDestroy() {
        graffitiView?.release()
        // After this, the null checks turn every later listener call and click into a no-op.
        graffitiView = null
        container.removeAllViews()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back always leads to ATop rather than the previous screen, and the key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backTopAct()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun setupViews() {
        container = findViewById(R.id.editArea)
        topBar = findViewById(R.id.editTopBar)
        menuPanel = findViewById(R.id.editMenuPanel)
        wholePanel = findViewById(R.id.editWholePanel)
        adjustPanel = findViewById(R.id.editAdjustPanel)
        offsetPanel = findViewById(R.id.editOffsetPanel)
        undoButton = findViewById(R.id.editUndo)
        redoButton = findViewById(R.id.editRedo)
        compareButton = findViewById(R.id.editCompare)
        wholeLevel = findViewById(R.id.editWholeLevel)
        // All these buttons share onClick, which dispatches on the view id.
        for (id in intArrayOf(R.id.editBack, R.id.editUndo, R.id.editRedo, R.id.editSave, R.id.editMenu,
                R.id.editWhole, R.id.editAdjust, R.id.editOffset, R.id.editRotate, R.id.editReset,
                R.id.editWholeKeep, R.id.editWholeCancel, R.id.adjustClose)) {
            findViewById<View>(id).setOnClickListener(this)
        }
        // Each check listener forwards the new state; the safe call skips it once the view is
        // gone.
        compareButton.setOnCheckedChangeListener { _, on -> graffitiView?.setFlag_seeOriginal(on) }
        findViewById<CompoundButton>(R.id.editStraight).setOnCheckedChangeListener { _, on -> graffitiView?.setFlagStraightLine(on) }
        findViewById<CompoundButton>(R.id.editMove).setOnCheckedChangeListener { _, on -> graffitiView?.setTouchMove(on) }
        // Any id not listed, including a cleared group's -1, maps to 32.
        findViewById<RadioGroup>(R.id.editTools).setOnCheckedChangeListener { _, id ->
            toolType = when (id) {
                R.id.toolMosaic -> 33
                R.id.toolTriangle -> 34
                R.id.toolMosaic2 -> 36
                R.id.toolHoneycomb -> 37
                R.id.toolEraser -> 39
                else -> 32
            }
            // Both setters get the same code; erase mode is on only for 39.
            graffitiView?.setPointEdtTypeNo(toolType)
            graffitiView?.setEraseMode(toolType == 39, toolType)
            // The eraser has no whole-picture form.
            findViewById<View>(R.id.editWhole).isEnabled = toolType != 39
        }
        findViewById<RadioGroup>(R.id.editPenType).setOnCheckedChangeListener { _, id ->
            graffitiView?.setPenTouchType(when (id) { R.id.penSolid -> 0; R.id.penSoft -> 2; else -> 1 })
        }
        findViewById<RadioGroup>(R.id.offsetType).setOnCheckedChangeListener { _, id ->
            graffitiView?.setOffsetType(when (id) { R.id.offsetUpLeft -> 1; R.id.offsetUpRight -> 2; else -> 0 })
        }
        // Stroke levels start at 1; the whole-picture level 0 means no effect.
        onSeek(R.id.editLevel) { graffitiView?.setBlurSize(maxOf(1, it)) }
        onSeek(R.id.editPenSize) { graffitiView?.setPathSize(maxOf(1, it)) }
        // The level previews only while processing is true, that is between editWhole and keep or
        // cancel.
        onSeek(R.id.editWholeLevel) { if (processing) graffitiView?.applyEffect(it, wholeType) }
        // Progress 50 gives 0, and 0 gives -50.
        onSeek(R.id.adjustBrightness) { graffitiView?.setBrightPaint((it - 50).toFloat()) }
        onSeek(R.id.adjustContrast) { graffitiView?.setContrast(it.toFloat()) }
        onSeek(R.id.adjustSaturation) { graffitiView?.setSaturation(it.toFloat()) }
        onSeek(R.id.adjustHue) { graffitiView?.setHue(it.toFloat()) }
        onSeek(R.id.adjustWarmth) { graffitiView?.setWarmth(it.toFloat()) }
        onSeek(R.id.offsetAmount) { graffitiView?.setOffset(it) }
    }

    private fun onSeek(id: Int, action: (Int) -> Unit) {
        findViewById<SeekBar>(id).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Fires for user and code changes alike, such as setting wholeLevel.progress. Tracking
            // start and stop are ignored.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = action(progress)
            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
    }

    override fun onClick(view: View) {
        // Clicks after onDestroy do nothing because the view is null then.
        val graffiti = graffitiView ?: return
        when (view.id) {
            R.id.editBack -> backTopAct()
            R.id.editUndo -> runUndoRedo(1)
            R.id.editRedo -> runUndoRedo(0)
            R.id.editSave -> saveAndShare(graffiti)
            // A second press closes the tools menu.
            R.id.editMenu -> showPanel(if (menuOpen) null else menuPanel)
            R.id.editAdjust -> showPanel(adjustPanel)
            R.id.editOffset -> setOffsetMenuVisible(true)
            R.id.adjustClose -> showPanel(null)
            R.id.editRotate -> graffiti.rotateFit()
            R.id.editReset -> {
                graffiti.resetAll()
                // After a reset there is nothing left to undo or redo.
                undoButton.isEnabled = false
                redoButton.isEnabled = false
            }
            R.id.editWhole -> {
                // The backup lets each level preview start from the current picture.
                wholeType = toolType + 10
                graffiti.backupBitmap()
                wholeLevel.progress = 0  // before processing is set, so no preview runs
                processing = true
                // The top bar stays invisible until keep or cancel brings it back.
                topBar.visibility = View.INVISIBLE
                showPanel(wholePanel)
            }
            R.id.editWholeKeep, R.id.editWholeCancel -> {
                if (view.id == R.id.editWholeKeep) {
                    // Records the effect at the slider's current level as an edit.
                    graffiti.addEffectAction(wholeType, wholeLevel.progress)
                } else {
                    // Copies the backup back and starts a fresh mask, as a kept level 0 does.
                    graffiti.commitBitmap()
                }
                // Clearing processing stops further level changes from previewing.
                processing = false
                topBar.visibility = View.VISIBLE
                showPanel(null)
                // Redraws with the kept or restored picture.
                graffiti.invalidate()
            }
        }
    }

    /** Mode 1 undoes and mode 0 redoes; the returned code says whether more is left. */
    private fun runUndoRedo(mode: Int) {
        // IntRef lets runEditAction hand a code back through its argument.
        val code = Ref.IntRef()
        runEditAction(mode, code, this)
        graffitiView?.invalidate()
        if (mode == 1) {
            // After an undo, codes 20 and 21 disable undo, and 10 and 21 enable redo. Code 21, for
            // example, does both; any other code leaves redo as it was.
            undoButton.isEnabled = code.element != 20 && code.element != 21
            if (code.element == 10 || code.element == 21) redoButton.isEnabled = true
        } else {
            // After a redo, 40 disables redo, and 30 or 40 enables undo; any other code leaves
            // undo as it was.
            redoButton.isEnabled = code.element != 40
            if (code.element == 30 || code.element == 40) undoButton.isEnabled = true
        }
    }

    /** Shows one panel (or none) over the picture and tells the view which one is open. */
    private fun showPanel(panel: View?) {
        for (p in arrayOf(menuPanel, wholePanel, adjustPanel, offsetPanel)) {
            // Only the given panel ends up visible; null hides all four.
            p.visibility = if (p == panel) View.VISIBLE else View.GONE
        }
        // Opening any other panel, or none, clears menuOpen.
        menuOpen = panel == menuPanel
        graffitiView?.setAdjustMenu(panel == adjustPanel)
        graffitiView?.setOffsetMenuTime(panel == offsetPanel)
    }

    fun closeMenu() = showPanel(null)

    fun setOffsetMenuVisible(visible: Boolean) = showPanel(if (visible) offsetPanel else null)

    /** GraffitiView calls this with false when it records a new edit: undo is then possible and nothing is left to redo. */
    fun setCompareState(on: Boolean) {
        // Changing isChecked runs the compare listener, which forwards the new state to
        // setFlag_seeOriginal.
        compareButton.isChecked = on
        if (!on) {
            undoButton.isEnabled = true
            redoButton.isEnabled = false
        }
    }

    /**
     * Resizes the picture's container, as ACrop.setCropSize does.
     */
    fun setImageSize(w: Int, h: Int) {
        // A zero width or height leaves the container's layout as it was.
        if (w != 0 && h != 0) {
            val params = container.layoutParams
            params.width = w
            params.height = h
            container.layoutParams = params
            container.gravity = Gravity.CENTER
        }
    }

    fun backTopAct() {
        // Starts ATop from the application context, then finishes this screen.
        startActivity(Intent(applicationContext, ATop::class.java))
        finish()
    }

    /**
     * Writes the edited picture as a JPEG into the provider's shared folder and offers it to
     * other apps.
     */
    private fun saveAndShare(graffiti: GraffitiView) {
        // Save mode is on only around getSaveImg, so the view returns to normal drawing straight
        // afterwards.
        graffiti.setSaveTime(true)
        val bitmap = graffiti.getSaveImg()
        graffiti.setSaveTime(false)
        // The file name is fixed, so each save overwrites the previous one; mkdirs does nothing if
        // the folder exists.
        val file = File(File(cacheDir, "shared").apply { mkdirs() }, "edited.jpg")
        // A null bitmap, an exception while writing, or compress returning false all count as
        // failure.
        val saved = bitmap != null && try {
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        } catch (e: Exception) {
            false
        }
        if (!saved) {
            AppUtils.showToast(applicationContext, getString(R.string.edit_save_error))
            return
        }
        // The authority must match a FileProvider that covers the cache's shared folder, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // The read grant lets the receiving app open the content URI for this send.
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, getString(R.string.edit_share_title)))
    }

    /**
     * Lets code outside the class reach the private view; it returns null after onDestroy.
     */
    companion object {
        /** The screen's GraffitiView, for EditActions. */
        @JvmStatic
        fun getGraffitiViewStatic(edit: AEdit): GraffitiView? = edit.graffitiView
    }
}
