/*
 * Checks both crop entry points: selectImageAndCropByJs with a given source, and
 * selectImageAndCropSimpleByJs, which first opens a picker that pickThenCrop answers. The crop is
 * the stub UCropActivity, which answer(::runScreen) runs on the started intent so that its result
 * goes back through the host.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import uts.sdk.modules.luckImageCrop.CropOptionsJSONObject
import uts.sdk.modules.luckImageCrop.CropResult
import uts.sdk.modules.luckImageCrop.selectImageAndCropByJs
import uts.sdk.modules.luckImageCrop.selectImageAndCropSimpleByJs
import java.io.File

class LuckImageCropTest : HostTest() {
    private val success = Calls()
    private val fail = Calls()
    private val complete = Calls()

    private fun pickThenCrop(answerPick: () -> Unit) {
        selectImageAndCropSimpleByJs(success, fail, complete)
        answerPick()
    }

    /**
     * The reported size, name and paths must agree with the file actually written.
     */
    private fun assertCropped(crop: CropResult, width: Int, height: Int) {
        val written = BitmapFactory.decodeFile(crop.path)
        assertEquals(width to height, written.width to written.height)
        assertEquals(width to height, crop.width to crop.height)
        assertEquals(File(crop.path).name, crop.name)
        assertEquals(crop.path, crop.absolutePath)
    }

    @Test
    fun cropsAGivenImageToTheMaxSize() {
        val photo = image("big.jpg", 1600, 1200)
        // Script numbers may come as decimals.
        for ((source, max) in listOf<Pair<String, Number>>(photo.absolutePath to 800, Uri.fromFile(photo).toString() to 800.0)) {
            selectImageAndCropByJs(CropOptionsJSONObject().apply {
                sourceImage = source
                maxWidth = max
                maxHeight = max
                compressionQuality = 70.0
                toolbarColor = "#FF5722"
            }, success, fail, complete)
            answer(::runScreen)
        }
        assertEquals(emptyList<Any>(), fail.args)
        assertEquals(2, success.args.size)
        // For 1600x1200 under 800x800 the stub scales by min(1, 800/1600, 800/1200) = 0.5, giving
        // 800x600.
        success.args.forEach { assertCropped(it[0] as CropResult, 800, 600) }
        assertEquals(2, complete.args.size)
    }

    @Test
    fun picksFromTheGalleryThenCrops() {
        val uri = addToGallery(image("wide.png", 2000, 1000))
        pickThenCrop { assertEquals("image/*", answer(Activity.RESULT_OK, Intent().setData(uri)).type) }
        answer(::runScreen)
        // 2000x1000 becoming 1080x540 fits a 1080 limit: min(1080/2000, 1080/1000) = 0.54.
        assertCropped(success.args.single()[0] as CropResult, 1080, 540)
        assertEquals(1, complete.args.size)
    }

    @Test
    fun answersCancelsAndErrors() {
        pickThenCrop { answer(Activity.RESULT_CANCELED) }
        val notAPicture = addToGallery(File(activity.filesDir, "x.jpg").apply { writeText("no picture") })
        // A non-picture passes the pick, so the stub crop screen fails to decode it and answers
        // RESULT_ERROR.
        pickThenCrop { answer(Activity.RESULT_OK, Intent().setData(notAPicture)) }
        answer(::runScreen)
        pickThenCrop { answer(Activity.RESULT_OK, Intent().setData(addToGallery(image("y.jpg", 4, 4)))) }
        answer(Activity.RESULT_CANCELED)
        UTSAndroid.setUniActivity(null)
        pickThenCrop {}

        val messages = fail.args.map { it[0] as String }
        // The decode error text varies, so it is taken out and checked apart; the other three
        // messages stay in call order.
        assertEquals(listOf("用户取消选择", "用户取消裁剪", "获取Activity失败"), messages - messages[1])
        assertTrue(messages[1], messages[1].contains(notAPicture.toString()))
        assertEquals(emptyList<Any>(), success.args)
        // complete is expected once per call even though all four fail.
        assertEquals(4, complete.args.size)
    }
}
