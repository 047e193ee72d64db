/*
 * Drives the image editor entry point: startEditor passes options whose callbacks are the three
 * recording Calls. Then edit answers the screen the host was asked to start: it runs
 * EditImageActivity on that intent, taps a filter and buttons, and hands the activity's result
 * back through the host. Because answer takes the next started screen, a start that opens the
 * editor must be followed by edit before the next start.
 */
package uts.sdk.modules

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.xinlan.imageeditlibrary.R
import com.xinlan.imageeditlibrary.editimage.EditImageActivity
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import uts.sdk.modules.luckImageEditor.ImageEditFail
import uts.sdk.modules.luckImageEditor.ImageEditOptionsJSONObject
import uts.sdk.modules.luckImageEditor.ImageEditResult
import uts.sdk.modules.luckImageEditor.startImageEditorByJs

class ImageEditorTest : HostTest() {
    private val success = Calls()
    private val fail = Calls()
    private val complete = Calls()

    /**
     * Inside apply the bare names would mean the options' own callback properties, so
     * this@ImageEditorTest is needed to assign the test's recorders.
     */
    private fun startEditor(path: String, output: String? = null) = startImageEditorByJs(ImageEditOptionsJSONObject().apply {
        imagePath = path
        outputPath = output
        success = this@ImageEditorTest.success
        fail = this@ImageEditorTest.fail
        complete = this@ImageEditorTest.complete
    })

    /** The user, once the filters show: chooses one (or none), presses the buttons, and the answer goes back. */
    private fun edit(filter: Int?, vararg buttons: Int) = answer { intent ->
        val editor = Robolectric.buildActivity(EditImageActivity::class.java, intent).setup().get()
        val filters = editor.findViewById<RecyclerView>(R.id.filter_list)!!
        // waitUntil gives up after ten seconds and returns false, so the test fails here instead
        // of clicking a holder that was never laid out.
        assertTrue(waitUntil { filters.findViewHolderForAdapterPosition(1) != null })
        if (filter != null) filters.findViewHolderForAdapterPosition(filter)!!.itemView.performClick()
        for (button in buttons) {
            editor.findViewById<View>(button)!!.performClick()
            waitUntil { editor.isFinishing || ShadowToast.getTextOfLatestToast() != null }
        }
        // answer passes this code and intent to the host with the request code the editor was
        // started with.
        shadowOf(editor).resultCode to shadowOf(editor).resultIntent
    }

    @Test
    fun savesTheEditedImage() {
        val photo = image("photo.png", 300, 200, Color.rgb(200, 40, 40))
        startEditor(photo.absolutePath)
        edit(1, R.id.edit_save)

        val result = success.args.single()[0] as ImageEditResult
        assertTrue(result.is_edit)
        val edited = BitmapFactory.decodeFile(result.path)
        assertEquals(300 to 200, edited.width to edited.height)
        val pixel = edited.getPixel(150, 100)
        // The photo is red 200 and blue 40, so equal red and blue at the centre pixel shows the
        // filter at position 1 reached the saved file.
        assertEquals("the grey filter", Color.red(pixel), Color.blue(pixel))
        assertEquals(1, complete.args.size)
    }

    @Test
    fun answersTheOriginalWhenNothingWasEdited() {
        val photo = image("photo.jpg", 40, 30)
        // Starting twice on one photo checks that the second answer does not also reach the first
        // call's callbacks: two results are expected, not three.
        repeat(2) {
            startEditor(photo.absolutePath)
            edit(null, R.id.edit_save)
        }
        val results = success.args.map { it[0] as ImageEditResult }
        assertEquals("each call answers once", 2, results.size)
        results.forEach {
            assertEquals(photo.absolutePath, it.path)
            assertFalse(it.is_edit)
        }
        assertEquals(2, complete.args.size)
    }

    @Test
    fun answersFailures() {
        val photo = image("photo.jpg", 40, 30)
        // The output path is the files directory itself, an existing folder; saving is expected to
        // show the failure toast, and back then ends the call with -4.
        startEditor(photo.absolutePath, activity.filesDir.absolutePath)
        edit(1, R.id.edit_save, R.id.edit_back)
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast())
        // An empty path and a missing uni activity are expected to fail straight away with no
        // screen answered, as -2 and -1.
        startEditor("")
        UTSAndroid.setUniActivity(null)
        startEditor(photo.absolutePath)

        assertEquals(listOf(-4, -2, -1), fail.args.map { (it[0] as ImageEditFail).errCode })
        assertEquals(emptyList<Any>(), success.args)
        assertEquals(3, complete.args.size)
    }
}
