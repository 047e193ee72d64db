/*
 * Checks the luckFile helpers and the snUtsFile registration against the host and the stub media
 * store. Most calls return a map whose code, path and msg entries are asserted, and copies are
 * expected directly inside the doc folder beside the cache directory. Clearing the app context
 * comes last in a test, because it stays cleared until the next test's setup.
 */
package uts.sdk.modules

import android.provider.MediaStore
import com.itfenbao.uniplugin.SnFileModule
import io.dcloud.feature.uniapp.UniSDKEngine
import io.dcloud.uts.UTSAndroid
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaScannerConnection
import uts.sdk.modules.luckFile.copyPickerFileToSandboxByJs
import uts.sdk.modules.luckFile.copyVideoToSandboxByJs
import uts.sdk.modules.luckFile.getBuildSdkIntByJs
import uts.sdk.modules.luckFile.getRealPathFromContentUriByJs
import uts.sdk.modules.luckFile.getTargetSdkVersionByJs
import uts.sdk.modules.luckFile.saveMediaFileByJs
import uts.sdk.modules.snUtsFile.regFilePluginByJs
import java.io.File

class LuckFileTest : HostTest() {
    /**
     * The doc folder is a sibling of cacheDir inside the app's data directory.
     */
    private val docDir get() = File(activity.cacheDir.parentFile, "doc")

    private fun file(name: String, text: String) = File(activity.filesDir, name).apply { writeText(text) }

    @Test
    fun reportsSdkLevels() {
        assertEquals(35, getBuildSdkIntByJs())
        assertEquals(34, getTargetSdkVersionByJs())
        UTSAndroid.setAppContext(null)
        // With the app context cleared, the target version is expected as -1.
        assertEquals(-1, getTargetSdkVersionByJs())
    }

    @Test
    fun turnsContentUriIntoDiskPath() {
        val photo = image("a.jpg", 10, 10)
        val path = getRealPathFromContentUriByJs(addToGallery(photo).toString())
        // The stub store keeps pictures under the public Pictures folder and answers _data with
        // that file, so equal bytes show the real file was found.
        assertTrue(path, path.endsWith("/Pictures/a.jpg"))
        assertArrayEquals(photo.readBytes(), File(path).readBytes())
        val unknown = "content://media/external/images/media/99"
        // Id 99 was never inserted, so the stub gives an empty cursor and the input URI is
        // expected back unchanged.
        assertEquals(unknown, getRealPathFromContentUriByJs(unknown))
    }

    @Test
    fun savesFilesIntoTheMediaStore() {
        val photo = image("photo.JPG", 8, 8)
        val saved = saveMediaFileByJs("file://" + photo.absolutePath, null, "image")
        assertEquals(0, saved["code"])
        val path = saved["path"] as String
        assertTrue(path, path.contains("/Pictures/"))
        assertArrayEquals(photo.readBytes(), File(path).readBytes())

        // Type file is expected to land in the Download folder.
        val notes = saveMediaFileByJs(file("notes.bin", "hello").absolutePath, "notes.bin", "file")
        assertTrue(notes["path"] as String, (notes["path"] as String).contains("/Download/"))
        assertEquals("hello", File(notes["path"] as String).readText())
        saveMediaFileByJs(file("notes.txt", "hello").absolutePath, "notes.txt", "file")
        // The .txt copy is expected to reach the media scanner with a MIME type taken from its
        // extension, text/plain.
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("text/plain"))

        val missing = saveMediaFileByJs("/missing/x.jpg", null, "image")
        assertEquals(-1, missing["code"])
        assertEquals("文件路径不存在", missing["msg"])

        UTSAndroid.setAppContext(null)
        val noContext = saveMediaFileByJs(photo.absolutePath, null, "image")
        assertEquals(-1, noContext["code"])
        assertEquals("获取 context 为null 出错", noContext["msg"])
    }

    @Test
    fun copiesVideosIntoTheDocFolder() {
        // The 300 bytes run through every byte value, so a copy that altered any byte fails the
        // comparison.
        val video = File(activity.filesDir, "clip.mp4").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        val fromPath = File(copyVideoToSandboxByJs(video.absolutePath, null)["path"] as String)
        assertEquals(docDir, fromPath.parentFile)
        // Copies keep the source stem and extension with an underscore and digits between, e.g.
        // clip_123.mp4.
        assertTrue(fromPath.name, fromPath.name.matches(Regex("clip_\\d+\\.mp4")))
        assertArrayEquals(video.readBytes(), fromPath.readBytes())

        val uri = addToGallery(video, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        val fromUri = File(copyVideoToSandboxByJs(uri.toString(), null)["path"] as String)
        assertEquals(docDir, fromUri.parentFile)
        assertArrayEquals(video.readBytes(), fromUri.readBytes())
        // No temp_ file may be left in the cache directory after copying from a content URI.
        assertFalse(activity.cacheDir.list()!!.any { it.startsWith("temp_") })

        assertEquals("源文件不存在", copyVideoToSandboxByJs("/missing.mp4", null)["msg"])
    }

    @Test
    fun copiesPickedFilesIntoTheDocFolder() {
        val uri = addToGallery(file("report.pdf", "pdf"), MediaStore.Downloads.EXTERNAL_CONTENT_URI).toString()
        val copied = File(copyPickerFileToSandboxByJs(uri, null)["path"] as String)
        assertEquals(docDir, copied.parentFile)
        // The name comes from the display name the stub store kept, report.pdf.
        assertTrue(copied.name, copied.name.matches(Regex("report_\\d+\\.pdf")))
        assertEquals("pdf", copied.readText())
        val named = File(copyPickerFileToSandboxByJs(uri, "given.txt")["path"] as String)
        // A given name replaces the display name but still gets the digit suffix.
        assertTrue(named.name, named.name.matches(Regex("given_\\d+\\.txt")))

        val unknown = copyPickerFileToSandboxByJs("content://media/external/downloads/99", null)
        assertEquals(-1, unknown["code"])
        assertTrue(unknown["msg"] as String, (unknown["msg"] as String).startsWith("复制失败"))
    }

    @Test
    fun registersTheSnFileModule() {
        regFilePluginByJs()
        // Registration is expected to bind the name sn-file to the SnFileModule class.
        assertEquals(SnFileModule::class.java, UniSDKEngine.getModule("sn-file"))
    }
}
