/*
 * The start: plays the uni-app host for the plugin modules, under Robolectric, on the user's own files.
 * It calls every ...ByJs entry once, prints what each returns and what each callback gets, and answers
 * every activity the plugins start as the device and its user would. Run with the README's command:
 *   -Dimages=/path/a.jpg,/path/b.png (one or more images)  -Dvideo=/path/clip.mp4
 */
package example

import android.app.Activity
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.xinlan.imageeditlibrary.R
import com.xinlan.imageeditlibrary.editimage.EditImageActivity
import device.MediaStoreProvider
import io.dcloud.feature.uniapp.UniSDKEngine
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.utsArrayOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import uts.sdk.modules.luckFile.copyPickerFileToSandboxByJs
import uts.sdk.modules.luckFile.copyVideoToSandboxByJs
import uts.sdk.modules.luckFile.getBuildSdkIntByJs
import uts.sdk.modules.luckFile.getRealPathFromContentUriByJs
import uts.sdk.modules.luckFile.getTargetSdkVersionByJs
import uts.sdk.modules.luckFile.saveMediaFileByJs
import uts.sdk.modules.luckImageCrop.CropOptionsJSONObject
import uts.sdk.modules.luckImageCrop.selectImageAndCropByJs
import uts.sdk.modules.luckImageCrop.selectImageAndCropSimpleByJs
import uts.sdk.modules.luckImageEditor.ImageEditOptionsJSONObject
import uts.sdk.modules.luckImageEditor.startImageEditorByJs
import uts.sdk.modules.luckPicker.CustomChooseMediaOptionsJSONObject
import uts.sdk.modules.luckPicker.customChooseMediaByJs
import uts.sdk.modules.snUtsFile.pickerFileByJs
import uts.sdk.modules.snUtsFile.regFilePluginByJs
import java.io.File
import java.time.Duration

/**
 * Native graphics mode lets the editor and plugins decode and encode real images.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UniAppHost {
    /**
     * A plain activity acting as the uni-app host. Plugins start their screens from it, and its
     * shadow records each start for result.
     */
    private lateinit var activity: Activity
    private lateinit var images: List<String>
    /**
     * Gallery URIs of the images, in the same order, so photos[0] is images[0].
     */
    private lateinit var photos: List<Uri>
    private lateinit var clip: Uri
    private lateinit var video: String

    @Test
    fun run() {
        // images[0] is the single source for save, crop, the editor and photo capture. split
        // always yields at least one element, so photos is never empty.
        images = System.getProperty("images", "").split(",")
        video = System.getProperty("video", "")
        // setup moves the activity through create, start and resume, so it can start activities
        // for a result.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        UTSAndroid.setAppContext(activity.applicationContext)
        UTSAndroid.setAppCachePath(activity.cacheDir.absolutePath + "/")
        // MediaStore URIs use the authority "media", so this provider receives the gallery inserts
        // and reads below. It must be registered before addToGallery runs.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // Each file gets a gallery row. The returned URIs are what the pickers hand back.
        photos = images.map { addToGallery(it, MediaStore.Images.Media.EXTERNAL_CONTENT_URI) }
        clip = addToGallery(video, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)

        println("getBuildSdkIntByJs -> ${getBuildSdkIntByJs()}")
        println("getTargetSdkVersionByJs -> ${getTargetSdkVersionByJs()}")
        println("getRealPathFromContentUriByJs($clip) -> ${getRealPathFromContentUriByJs(clip.toString())}")
        println("saveMediaFileByJs -> ${saveMediaFileByJs(images[0], null, "image")}")
        println("copyVideoToSandboxByJs -> ${copyVideoToSandboxByJs(video, null)}")
        println("copyPickerFileToSandboxByJs -> ${copyPickerFileToSandboxByJs(clip.toString(), null)}")

        regFilePluginByJs()
        // Looking the module up by name shows whether the registration just made took effect.
        println("regFilePluginByJs -> sn-file: ${UniSDKEngine.getModule("sn-file")}")
        pickerFileByJs()
        println("pickerFileByJs -> (returns nothing)")

        val crop = CropOptionsJSONObject().apply {
            sourceImage = images[0]
            maxWidth = 800
            maxHeight = 800
            compressionQuality = 80
        }
        selectImageAndCropByJs(crop, printer("selectImageAndCropByJs success"),
            printer("selectImageAndCropByJs fail"), printer("selectImageAndCropByJs complete"))
        // The call starts activities for a result that stay pending until answerAll answers them.
        // Each plugin call is therefore followed by one.
        answerAll()
        selectImageAndCropSimpleByJs(printer("selectImageAndCropSimpleByJs success"),
            printer("selectImageAndCropSimpleByJs fail"), printer("selectImageAndCropSimpleByJs complete"))
        answerAll()

        startImageEditorByJs(ImageEditOptionsJSONObject().apply {
            imagePath = images[0]
            success = printer("startImageEditorByJs success")
            fail = printer("startImageEditorByJs fail")
            complete = printer("startImageEditorByJs complete")
        })
        answerAll()

        chooseMedia("album") {
            count = 9
            sourceType = utsArrayOf("album")
        }
        chooseMedia("camera") {
            mediaType = utsArrayOf("image")
            sourceType = utsArrayOf("camera")
        }
        chooseMedia("camera, video") {
            mediaType = utsArrayOf("video")
            sourceType = utsArrayOf("camera")
        }
    }

    /** Calls customChooseMediaByJs with the given options, printing each callback under [name], and answers the screen. */
    private fun chooseMedia(name: String, configure: CustomChooseMediaOptionsJSONObject.() -> Unit) {
        // configure runs first, so the printing callbacks set after it cannot be replaced by the
        // options block.
        customChooseMediaByJs(CustomChooseMediaOptionsJSONObject().apply {
            configure()
            success = printer("customChooseMediaByJs ($name) success")
            fail = printer("customChooseMediaByJs ($name) fail")
            complete = printer("customChooseMediaByJs ($name) complete")
        })
        answerAll()
    }

    /**
     * Every callback prints its name and arguments and returns null.
     */
    private fun printer(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            println("$name -> ${args.joinToString()}")
            return null
        }
    }

    /** The user's file, as the device's gallery holds it. */
    private fun addToGallery(path: String, collection: Uri): Uri {
        val file = File(path)
        val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, file.name) }
        val uri = activity.contentResolver.insert(collection, values)!!
        // Bytes are copied only when the path is an existing file. Otherwise the row exists with
        // no content.
        if (file.isFile) activity.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        return uri
    }

    /** Answers each activity started for a result, and hands its result back through the host. */
    private fun answerAll() {
        while (true) {
            // Idling first runs posted work, so any activity just requested is recorded before the
            // check.
            shadowOf(Looper.getMainLooper()).idle()
            // Each call takes one recorded start. The loop ends when none remain, and a result
            // that starts another screen is answered on a later pass.
            val started = shadowOf(activity).nextStartedActivityForResult ?: return
            val intent = started.intent
            // Order matters: the editor is matched by class before other explicit components, then
            // the camera actions, and anything else is treated as a gallery pick.
            val (resultCode, data) = when {
                intent.component?.className == EditImageActivity::class.java.name -> edit(intent)
                intent.component != null -> runScreen(intent)
                intent.action == MediaStore.ACTION_IMAGE_CAPTURE -> capture(intent, images[0])
                intent.action == MediaStore.ACTION_VIDEO_CAPTURE -> capture(intent, video)
                else -> pick(intent)
            }
            // Hands the result to the plugin under the request code it started with.
            UTSAndroid.dispatchActivityResult(started.requestCode, resultCode, data)
        }
    }

    /** The gallery: the user picks every file it offers, or the first picture for a single pick. */
    private fun pick(intent: Intent): Pair<Int, Intent?> {
        // A single pick returns the first photo as the intent data.
        if (!intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) return Activity.RESULT_OK to Intent().setData(photos[0])
        // An image-only request is offered just the photos; otherwise the photos are offered, then
        // the clip.
        val offered = if (intent.type == "image/*") photos else photos + clip
        val picked = ClipData("media", arrayOf("image/*", "video/*"), ClipData.Item(offered[0]))
        offered.drop(1).forEach { picked.addItem(ClipData.Item(it)) }
        return Activity.RESULT_OK to Intent().apply { clipData = picked }
    }

    /** The camera: what it takes is the given file (the first image, or the video), written to the intent's output. */
    @Suppress("DEPRECATION")
    private fun capture(intent: Intent, path: String): Pair<Int, Intent?> {
        // A camera intent carries the URI to write to. The result carries no data intent, only
        // RESULT_OK.
        val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val taken = File(path)
        if (taken.isFile) activity.contentResolver.openOutputStream(output)!!.use { out -> taken.inputStream().use { it.copyTo(out) } }
        return Activity.RESULT_OK to null
    }

    private fun runScreen(intent: Intent): Pair<Int, Intent?> {
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        return shadowOf(screen).resultCode to shadowOf(screen).resultIntent
    }

    /** The editor: once the filters show, the user chooses the second one and saves; else goes back. */
    private fun edit(intent: Intent): Pair<Int, Intent?> {
        val editor = Robolectric.buildActivity(EditImageActivity::class.java, intent).setup().get()
        // Row 1 is bound only after the image has loaded and showFilters has filled the list. The
        // click picks the grayscale matrix, so save writes a filtered file.
        val filters = editor.findViewById<RecyclerView>(R.id.filter_list)!!
        if (waitUntil { filters.findViewHolderForAdapterPosition(1) != null }) {
            filters.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            editor.findViewById<View>(R.id.edit_save)!!.performClick()
        } else {
            editor.findViewById<View>(R.id.edit_back)!!.performClick()
        }
        // Save encodes in the background and finishes from its callback, so the result is read
        // only once the editor is finishing.
        waitUntil { editor.isFinishing }
        return shadowOf(editor).resultCode to shadowOf(editor).resultIntent
    }

}

/** Runs the main looper until [done] holds or ten seconds pass; the examples wait on it for callbacks. */
internal fun waitUntil(done: () -> Boolean): Boolean {
    // The deadline is wall-clock time, independent of the looper's clock.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        // Sleeping gives worker threads time. idleFor then advances the main looper 20 ms and runs
        // what has become due.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    return true
}
