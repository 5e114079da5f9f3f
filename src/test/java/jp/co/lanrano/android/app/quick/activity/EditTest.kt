/*
 * Exercises the picture editor under Robolectric. savePicture() writes a 120 x 80 PNG and stores
 * its URI under the shared key that both the crop screen and the editor read. pixels() copies the
 * editor view's private cv_bitmap so drawn results can be compared pixel for pixel. The tests
 * follow one picture from crop Done into the editor, apply and undo whole-picture effects, rotate,
 * reach the adjust and offset panels, save to a shared JPEG and go back to ATop.
 */
package jp.co.lanrano.android.app.quick.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import android.widget.SeekBar
import app.crop.ResIds
import app.crop.ResourceIds
import jp.co.lanrano.android.app.quick.GraffitiView
import jp.co.lanrano.android.app.quick.R
import jp.co.lanrano.android.app.quick.TestPictures
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import prefs.AppPrefs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditTest {

    private val app = RuntimeEnvironment.getApplication()

    /** A PNG with a pattern, saved as the shared picture. */
    private fun savePicture(): Uri {
        // A fixed file name in the cache directory is rewritten by each test. 120 x 80 is the 3:2
        // shape the square-crop test relies on.
        val uri = Uri.fromFile(TestPictures.write(File(app.cacheDir, "test.png"), 120, 80, 0))
        // commit() stores the URI synchronously, before any screen is built.
        AppPrefs.getPreferences(app).edit().putString(app.getString(ResourceIds.sharedUriPrefKey), uri.toString()).commit()
        return uri
    }

    private fun pixels(view: GraffitiView): IntArray {
        val bitmap = ReflectionHelpers.getField<Bitmap>(view, "cv_bitmap")
        // The copy is row-major with a stride of one row, so two arrays are equal only if every
        // pixel matches.
        return IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    }

    private fun openEdit(intent: Intent): AEdit =
        Robolectric.buildActivity(AEdit::class.java, intent).setup().get()

    @Test
    @Config(qualifiers = "small")
    fun opensFromCropDone() {
        // The crop intent carries no gallery type, so the crop screen works on the picture stored
        // here.
        savePicture()
        val crop = Robolectric.buildActivity(ACrop::class.java, Intent(app, ACrop::class.java)).setup().get()
        // CropView is built on the IO dispatcher, then attached on the main thread.
        assertTrue(TestPictures.await { crop.findViewById<android.view.ViewGroup>(ResIds.cropArea).childCount > 0 })
        // On a small screen too the picture is drawn at the frame's corner, in both screens.
        val cropView = crop.findViewById<android.view.ViewGroup>(ResIds.cropArea).getChildAt(0)
        assertEquals(ReflectionHelpers.getField<Float>(cropView, "cropLeft"), ReflectionHelpers.getField<Float>(cropView, "imageOffsetX"), 0.01f)
        // A square crop of the 3:2 picture: the editor gets the square part.
        crop.findViewById<View>(ResIds.aspect1x1Icon).performClick()
        crop.findViewById<View>(ResIds.btnDone).performClick()
        // Done's intent is fed unchanged to the editor, so the editor sees exactly the extras the
        // crop screen put there.
        val next = shadowOf(crop).nextStartedActivity
        assertEquals(AEdit::class.java.name, next.component!!.className)
        val edit = openEdit(next)
        // Arriving from crop Done sets useStoredImage, unlike opening the editor directly.
        assertTrue(edit.useStoredImage)
        assertFalse(edit.isFinishing)
        // The region decoder paints nothing under LEGACY graphics: the crop shows in the size.
        val picture = ReflectionHelpers.getField<Bitmap>(AEdit.getGraffitiViewStatic(edit)!!, "original_bitmap")
        // A square crop of the 3:2 picture must give the editor a square original_bitmap.
        assertEquals(picture.width, picture.height)
        assertEquals(0f, ReflectionHelpers.getField<Float>(AEdit.getGraffitiViewStatic(edit)!!, "dox"), 0.01f)
    }

    @Test
    fun wholeMosaicUndoRedoRotateAndControls() {
        savePicture()
        val edit = openEdit(Intent(app, AEdit::class.java))
        assertFalse(edit.useStoredImage)
        val view = AEdit.getGraffitiViewStatic(edit)!!
        val original = pixels(view)
        // At least one non-zero pixel shows the picture was drawn into cv_bitmap before anything
        // is compared.
        assertTrue(original.any { it != 0 })
        // On the default (normal-size) screen the picture sits at the fit offset: the paper's corner.
        assertEquals(0f, ReflectionHelpers.getField<Float>(view, "dox"), 0.01f)
        assertEquals(0f, ReflectionHelpers.getField<Float>(view, "doy"), 0.01f)

        edit.findViewById<View>(R.id.editMenu).performClick()
        assertTrue(edit.menuOpen)
        edit.findViewById<View>(R.id.toolMosaic).performClick()
        edit.findViewById<View>(R.id.editWhole).performClick()
        // Choosing a whole-picture effect enters the processing state and closes the menu. Keep
        // ends that state.
        assertTrue(edit.processing)
        assertFalse(edit.menuOpen)
        // Setting progress fires the SeekBar's listener, so the level 3 preview is painted at
        // once.
        edit.findViewById<SeekBar>(R.id.editWholeLevel).progress = 3
        edit.findViewById<View>(R.id.editWholeKeep).performClick()
        assertFalse(edit.processing)
        val mosaic = pixels(view)
        // The kept mosaic must differ from the original somewhere.
        assertFalse(original.contentEquals(mosaic))

        val undo = edit.findViewById<View>(R.id.editUndo)
        val redo = edit.findViewById<View>(R.id.editRedo)
        // One kept effect enables undo, and since nothing has been undone yet, redo stays off.
        assertTrue(undo.isEnabled && !redo.isEnabled)
        undo.performClick()
        // Undo brings back the original pixels exactly.
        assertArrayEquals(original, pixels(view))
        assertTrue(!undo.isEnabled && redo.isEnabled)
        redo.performClick()
        assertArrayEquals(mosaic, pixels(view))
        // Redo restores the mosaic, and the buttons return to their state before the undo.
        assertTrue(undo.isEnabled && !redo.isEnabled)

        // A second whole-picture effect previews from the kept one, level 0 restores it, Cancel keeps it.
        edit.findViewById<View>(R.id.editMenu).performClick()
        edit.findViewById<View>(R.id.toolBlur).performClick()
        edit.findViewById<View>(R.id.editWhole).performClick()
        val level = edit.findViewById<SeekBar>(R.id.editWholeLevel)
        level.progress = 3
        val blurred = pixels(view)
        assertFalse(mosaic.contentEquals(blurred))
        level.progress = 0
        // Because level 0 gives back the mosaic exactly, each preview is built from the kept
        // picture rather than from the previous preview. Setting level 3 again then repeats the
        // first blur pixel for pixel.
        assertArrayEquals(mosaic, pixels(view))
        level.progress = 3
        assertArrayEquals(blurred, pixels(view))
        edit.findViewById<View>(R.id.editWholeCancel).performClick()
        assertArrayEquals(mosaic, pixels(view))

        // Rotation paints nothing under LEGACY graphics: its effect is the paper's swapped sides.
        val w = view.viewW
        val h = view.viewH
        edit.findViewById<View>(R.id.editRotate).performClick()
        // Width and height swap to within 1 px.
        assertEquals(h, view.viewW, 1f)
        assertEquals(w, view.viewH, 1f)
        // The edit area's layout width follows the rotated view's width.
        assertEquals(view.viewW.toInt(), edit.findViewById<View>(R.id.editArea).layoutParams.width)

        // Other controls reach the view's state.
        edit.findViewById<View>(R.id.editMenu).performClick()
        edit.findViewById<View>(R.id.toolEraser).performClick()
        assertTrue(ReflectionHelpers.getField<Boolean>(view, "eraseFlag"))
        // While the eraser is chosen, the whole-picture button is disabled.
        assertFalse(edit.findViewById<View>(R.id.editWhole).isEnabled)
        edit.findViewById<View>(R.id.editAdjust).performClick()
        assertTrue(ReflectionHelpers.getField<Boolean>(view, "adjustMenu_show"))
        edit.findViewById<SeekBar>(R.id.adjustContrast).progress = 100
        // A contrast progress of 100 is expected to set the view's contrast to 1.5.
        assertEquals(1.5f, ReflectionHelpers.getField<Float>(view, "contrast"), 0.001f)
        edit.findViewById<View>(R.id.editOffset).performClick()
        // Opening the offset panel closes the adjust panel, so only one of them shows at a time.
        assertFalse(ReflectionHelpers.getField<Boolean>(view, "adjustMenu_show"))
        assertTrue(ReflectionHelpers.getField<Boolean>(view, "offsetMenuShow"))
        edit.findViewById<View>(R.id.editCompare).performClick()
        assertTrue(ReflectionHelpers.getField<Boolean>(view, "COMPARE"))
        undo.performClick()
        // An undo just before the reset leaves redo history. After the reset the pixels are the
        // original ones and undo is off.
        edit.findViewById<View>(R.id.editReset).performClick()
        assertArrayEquals(original, pixels(view))
        assertFalse(undo.isEnabled)
        assertEquals(40, view.redo()) // the reset leaves nothing to redo
    }

    @Test
    fun saveSharesJpegThroughProvider() {
        savePicture()
        val edit = openEdit(Intent(app, AEdit::class.java))
        // Save starts a chooser around ACTION_SEND, and the inner intent grants read access to a
        // content URI.
        edit.findViewById<View>(R.id.editSave).performClick()
        val chooser = shadowOf(edit).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        // Reading through the app's own content resolver shows the URI resolves to the saved
        // bytes.
        val bytes = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertEquals(0xFF.toByte(), bytes[0])
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the shared file is a JPEG although the
        // source was a PNG.
        assertEquals(0xD8.toByte(), bytes[1])
        assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    }

    @Test
    fun backGoesToTop() {
        savePicture()
        val edit = openEdit(Intent(app, AEdit::class.java))
        // Back from the editor starts ATop and finishes the editor.
        edit.findViewById<View>(R.id.editBack).performClick()
        assertEquals(ATop::class.java.name, shadowOf(edit).nextStartedActivity.component!!.className)
        assertTrue(edit.isFinishing)
    }
}
