/*
 * Checks customChooseMediaByJs across album, multi-pick, camera and the Android 16 system picker.
 * choose builds options with the three recording callbacks plus the test's settings, answer plays
 * the started screen and returns its intent for checks, and result reads the one success value.
 * The expected sizes show the compressed copy bringing the shorter side to 1080. Failures are
 * checked by error code in call order. getRealPathFromUri is also called directly on a documents
 * URI.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import io.dcloud.uts.utsArrayOf
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.luckPicker.CustomChooseMediaFail
import uts.sdk.modules.luckPicker.CustomChooseMediaOptionsJSONObject
import uts.sdk.modules.luckPicker.CustomChooseMediaResult
import uts.sdk.modules.luckPicker.customChooseMediaByJs
import uts.sdk.modules.luckPicker.getRealPathFromUri
import java.io.File

class LuckPickerTest : HostTest() {
    private val success = Calls()
    private val fail = Calls()
    private val complete = Calls()
    /**
     * single() also fails the test unless success was called exactly once.
     */
    private val result get() = success.args.single()[0] as CustomChooseMediaResult

    private fun choose(configure: CustomChooseMediaOptionsJSONObject.() -> Unit) =
        customChooseMediaByJs(CustomChooseMediaOptionsJSONObject().apply {
            success = this@LuckPickerTest.success
            fail = this@LuckPickerTest.fail
            complete = this@LuckPickerTest.complete
            configure()
        })

    private fun size(path: String) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        // With inJustDecodeBounds only the header is read: decodeFile returns null and fills
        // outWidth and outHeight.
        BitmapFactory.decodeFile(path, this)
    }.let { it.outWidth to it.outHeight }

    @Test
    fun choosesOneImageFromTheAlbumWithACompressedCopy() {
        val photo = image("big.jpg", 1600, 1200)
        choose { sourceType = utsArrayOf("album") }
        val intent = answer(Activity.RESULT_OK, Intent().setData(addToGallery(photo)))
        assertEquals(Intent.ACTION_PICK, intent.action)

        val file = result.tempFiles.single()
        assertEquals("image", result.type)
        // By default the picked file is copied, so tempFilePath holds the same bytes under another
        // path.
        assertArrayEquals(photo.readBytes(), File(file.tempFilePath).readBytes())
        assertEquals(photo.length(), file.size.toLong())
        assertEquals(1600 to 1200, file.width to file.height)
        val compressed = result.compressedFiles!!.single()
        assertEquals(file.compressedFilePath, compressed.tempFilePath)
        // The shorter side going from 1200 to 1080 is a factor of 0.9, so 1600 becomes 1440.
        assertEquals(1440 to 1080, size(compressed.tempFilePath))
        assertEquals(1440 to 1080, compressed.width to compressed.height)
        assertEquals(result, complete.args.single()[0])
    }

    @Test
    fun choosesSeveralUpToTheCountWithoutCopying() {
        val video = File(activity.filesDir, "clip.mp4").apply { writeBytes(ByteArray(300)) }
        val uris = listOf(addToGallery(video, MediaStore.Video.Media.EXTERNAL_CONTENT_URI),
            addToGallery(image("a.png", 20, 10)), addToGallery(image("b.png", 30, 10)))
        choose {
            count = 2.0 // script numbers may come as decimals
            copyToSandbox = false
        }
        // Three items are picked but count is 2, so only the clip and the first picture are
        // expected.
        val picked = ClipData("media", arrayOf("*/*"), ClipData.Item(uris[0]))
        uris.drop(1).forEach { picked.addItem(ClipData.Item(it)) }
        val intent = answer(Activity.RESULT_OK, Intent().apply { clipData = picked })
        assertEquals(true, intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        assertEquals("video", result.type)
        val (clip, picture) = result.tempFiles
        assertEquals(2, result.tempFiles.size)
        // With copyToSandbox false no copy is made, and tempFilePath is the real path itself.
        assertEquals(clip.realPath, clip.tempFilePath)
        assertEquals(300L, clip.size.toLong())
        assertEquals(picture.realPath, picture.tempFilePath)
        assertEquals(20 to 10, picture.width to picture.height)
        // Only the clip is expected in compressedFiles, unchanged; the picture does not appear
        // there.
        assertEquals(listOf(clip), result.compressedFiles)
    }

    @Test
    fun compressedOnlyGivesTheCompressedFileAsPath() {
        choose { sizeType = utsArrayOf("compressed") }
        answer(Activity.RESULT_OK, Intent().setData(addToGallery(image("tall.jpg", 1200, 2400))))
        val file = result.tempFiles.single()
        assertEquals(1080 to 2160, size(file.tempFilePath))
        // With only compressed asked for, the compressed file is given as tempFilePath and
        // compressedFilePath stays null; 1200x2400 at 0.9 is 1080x2160.
        assertNull(file.compressedFilePath)
    }

    @Test
    fun takesAPhotoWithTheCamera() {
        val photo = image("shot.jpg", 1200, 1600)
        choose {
            sourceType = utsArrayOf("camera")
            mediaType = utsArrayOf("image")
        }
        answer { intent ->
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
            @Suppress("DEPRECATION")
            val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // Like a camera app, the answer writes into the URI from EXTRA_OUTPUT and returns
            // RESULT_OK with no data.
            activity.contentResolver.openOutputStream(output)!!.use { it.write(photo.readBytes()) }
            Activity.RESULT_OK to null
        }
        val file = result.tempFiles.single()
        assertEquals(photo.length(), file.size.toLong())
        assertEquals(1200 to 1600, file.width to file.height)
        val compressed = result.compressedFiles!!.single()
        assertEquals(file.compressedFilePath, compressed.tempFilePath)
        // For 1200x1600 the shorter side goes from 1200 to 1080, so 1600 becomes 1440.
        assertEquals(1080 to 1440, size(compressed.tempFilePath))
    }

    @Test
    fun recordsAVideoWithTheCamera() {
        val clip = ByteArray(500) { it.toByte() }
        // Without a media type, the camera is expected to record video.
        choose { sourceType = utsArrayOf("camera") }
        answer { intent ->
            assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, intent.action)
            @Suppress("DEPRECATION")
            val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            // The stub store takes this type from the MIME_TYPE value or the name given on insert,
            // so the output item must have been created as mp4 video.
            assertEquals("video/mp4", activity.contentResolver.getType(output))
            activity.contentResolver.openOutputStream(output)!!.use { it.write(clip) }
            Activity.RESULT_OK to null
        }
        assertEquals("video", result.type)
        val video = result.tempFiles.single()
        assertEquals("video", video.fileType)
        assertArrayEquals(clip, File(video.tempFilePath).readBytes())
    }

    @Test
    fun picksOneWithTheSystemPickerOfAndroid16() {
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.gallery3d" })
        // With SDK_INT forced to 36, the system photo picker is expected instead of ACTION_PICK.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36)
        choose { mediaType = utsArrayOf("image") }
        val intent = answer(Activity.RESULT_OK, Intent().setData(addToGallery(image("one.png", 20, 10))))
        assertEquals(MediaStore.ACTION_PICK_IMAGES, intent.action)
        assertFalse("the picker takes a maximum only above 1", intent.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX))
        assertEquals(20, result.tempFiles.single().width)
    }

    @Test
    fun keepsTheWholePathOfANestedDocument() {
        val uri = Uri.parse("content://com.android.externalstorage.documents/1CE8-1DF3/DCIM/Camera/a.jpg")
        // Everything after the volume id is kept under /storage/<volume>, not just the file name.
        assertEquals("/storage/1CE8-1DF3/DCIM/Camera/a.jpg", getRealPathFromUri(activity, uri))
    }

    @Test
    fun answersCancelUnusableAndOtherResults() {
        choose {}
        // This second call comes before the first is answered; it is expected to start nothing and
        // call no callback, so seven calls give six failures and six completes.
        choose {}
        answer(Activity.RESULT_CANCELED)
        assertNull("a second call within two seconds starts nothing", shadowOf(activity).nextStartedActivityForResult)
        choose {}
        // Id 42 is not in the stub store, so no file information can be read.
        answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/42")))
        choose {}
        answer(Activity.RESULT_FIRST_USER)
        choose { sizeType = utsArrayOf("compressed") }
        answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/42")))
        choose {}
        answer(Activity.RESULT_OK)
        // From here Robolectric throws ActivityNotFoundException when no activity resolves a
        // started intent; nothing in this test resolves the picker, so the last call is expected
        // to fail with -4.
        shadowOf(activity.application).checkActivities(true)
        choose {}

        val failures = fail.args.map { it[0] as CustomChooseMediaFail }
        // The codes in call order are: cancel, unknown URI, other result code, unknown URI with
        // compressed only, OK with no data, and no gallery app.
        assertEquals(listOf(-1, -3, -2, -3, -3, -4), failures.map { it.errCode })
        assertEquals(listOf("用户取消操作", "获取文件信息失败", "选择文件失败"), failures.map { it.errMsg }.take(3))
        assertEquals("未安装相册应用", failures[5].errMsg)
        assertEquals("luck-picker", failures[0].errSubject)
        assertEquals(6, complete.args.size)
        assertEquals(emptyList<Any>(), success.args)
    }
}
