/*
 * The image-edit library as an app would use it, under Robolectric, on the user's own picture.
 * It prints what the loader, the bitmap pool and the background threads give, and writes the
 * stroke-width preview as a PNG. Run with the README's command:
 *   -Dimage=/path/a.jpg  -Dout=/path/paint-width.png (target/paint-width.png when not given)
 */
package example

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.xinlan.imageeditlibrary.editimage.utils.BitmapPool
import com.xinlan.imageeditlibrary.editimage.utils.ErrorUtils
import com.xinlan.imageeditlibrary.editimage.utils.SimpleImageLoader
import com.xinlan.imageeditlibrary.editimage.utils.ThreadUtils
import com.xinlan.imageeditlibrary.editimage.view.PaintWidthView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Runs under Robolectric in native graphics mode, so decoding, Canvas drawing and PNG compression
 * produce real pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEditLibraryExample {
    /**
     * Counts the lines printed through answer. The waits compare against this running total, so
     * the second wait looks for 2, not 1.
     */
    private var answers = 0

    @Test
    fun run() {
        val image = System.getProperty("image", "")
        val loader = SimpleImageLoader.getInstance()
        // The 800 by 800 limits are upper bounds on the decoded size. The test shows loadSync
        // returns null for a file that doesn't exist, and a null picture skips the pool and thread
        // section below.
        val picture = loader.loadSync(image, 800, 800)
        println("loadSync(800x800) -> ${picture?.let { "${it.width}x${it.height}" }}")
        // The loader caches by path, so this answers with the picture above when it was decoded.
        loader.loadAsync(image, 320, 320, object : SimpleImageLoader.ImageCallback {
            override fun onSuccess(bitmap: Bitmap) = answer("loadAsync(320x320) onSuccess -> ${bitmap.width}x${bitmap.height}")
            override fun onError(e: Exception) = answer("loadAsync(320x320) onError -> ${ErrorUtils.getErrorSummary(e)}")
        })
        // waitUntil returns false after ten seconds. That result is ignored here, so a missing
        // callback only delays the run.
        waitUntil { answers == 1 }
        println("getCacheStats -> ${loader.cacheStats}")

        if (picture != null) {
            val pool = BitmapPool.getInstance()
            // The pool is given a mutable copy rather than the loader's picture. The test shows
            // the pool can recycle a bitmap it holds when a lookup asks for another config.
            val spare = picture.copy(Bitmap.Config.ARGB_8888, true)
            pool.recycleBitmap(spare)
            // Same size and config as the copy, so the pool is expected to hand that very bitmap
            // back.
            val reused = pool.getReusableBitmap(spare.width, spare.height, Bitmap.Config.ARGB_8888)
            println("BitmapPool getReusableBitmap -> same bitmap: ${reused === spare}, ${pool.stats}")

            // The decode runs on a worker. The nested runOnMainThread posts the answer to the main
            // looper, which waitUntil pumps, so the two printed thread names differ.
            ThreadUtils.executeOnBackground {
                val decoded = BitmapFactory.decodeFile(image)
                val worker = Thread.currentThread().name
                ThreadUtils.runOnMainThread {
                    answer("ThreadUtils: decoded ${decoded.width}x${decoded.height} on $worker, result on ${Thread.currentThread().name}")
                }
            }
            waitUntil { answers == 2 }
        }

        val view = PaintWidthView(RuntimeEnvironment.getApplication())
        view.setPaintStrokeWidth(40f)
        view.setPaintStrokeColor(Color.rgb(230, 60, 60))
        // Asks for exactly 200 by 200. The layout below then uses whatever size the view measured.
        val size = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY)
        view.measure(size, size)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val preview = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The dark background goes down first so the view's white ring shows in the PNG.
        Canvas(preview).apply { drawColor(Color.DKGRAY) }.also { view.draw(it) }
        val out = File(System.getProperty("out", "target/paint-width.png")).absoluteFile
        // PNG is lossless, so the quality of 100 has no effect on the output.
        out.outputStream().use { preview.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PaintWidthView (width 40, red) -> $out")
    }

    /**
     * Prints first and then counts, so by the time a wait sees the new total the line has already
     * been printed.
     */
    private fun answer(line: String) {
        println(line)
        answers++
    }
}
