package uts.sdk.modules

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import device.MediaStoreProvider
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The host's part for the tests: the uni activity, the media store, and answers to started screens. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class HostTest {
    lateinit var activity: Activity

    @Before
    fun startHost() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // UTSAndroid is called as an object, so its result listeners may still hold those of an
        // earlier test; they are dropped before this test's activity is wired in.
        UTSAndroid.offAppActivityResult()
        UTSAndroid.setUniActivity(activity)
        UTSAndroid.setAppContext(activity.applicationContext)
        UTSAndroid.setAppCachePath(activity.cacheDir.absolutePath + "/")
        // Registered under the authority "media", so the MediaStore uris the modules and tests use
        // resolve to this provider.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
    }

    /** A picture of one colour, written as PNG or JPEG by its name. */
    fun image(name: String, width: Int, height: Int, color: Int = Color.rgb(200, 40, 40)): File {
        val file = File(activity.filesDir, name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        // The check is case-sensitive and only ".png" counts, so "x.PNG" or any other name is
        // written as JPEG at quality 90.
        val format = if (name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        file.outputStream().use { bitmap.compress(format, 90, it) }
        return file
    }

    fun addToGallery(file: File, collection: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI): Uri {
        val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, file.name) }
        val uri = activity.contentResolver.insert(collection, values)!!
        activity.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        return uri
    }

    /** Answers the next screen started for a result and hands the result back through the host. */
    fun answer(respond: (Intent) -> Pair<Int, Intent?>): Intent {
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        val (resultCode, data) = respond(started.intent)
        UTSAndroid.dispatchActivityResult(started.requestCode, resultCode, data)
        // Idles again, so the callbacks the result posts to the main looper have run before the
        // caller asserts.
        idle()
        return started.intent
    }

    fun answer(resultCode: Int, data: Intent? = null) = answer { resultCode to data }

    /** Runs a screen of this app on the intent and returns what it answered. */
    fun runScreen(intent: Intent): Pair<Int, Intent?> {
        // The result is read right after setup(), so only a screen that calls setResult while it
        // is created gives a real answer here.
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        return shadowOf(screen).resultCode to shadowOf(screen).resultIntent
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitUntil(done: () -> Boolean): Boolean {
        // Gives up after 10 s of wall time and returns false instead of throwing. Each round
        // sleeps 5 ms for background threads and moves the main looper 10 ms so delayed posts run.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        return true
    }

    /** A script callback that keeps what it is called with. */
    class Calls : UTSCallback() {
        val args = ArrayList<List<Any?>>()

        override fun invoke(vararg args: Any?): Any? {
            this.args.add(args.toList())
            return null
        }
    }
}
