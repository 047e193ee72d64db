/*
 * Tests the editor's helper classes under Robolectric, using the activity HostTest supplies. They
 * check what the filter adapter binds and highlights, and how the loader samples, caches and
 * reports a missing file. They also check how the pool matches bitmaps by size and config, which
 * threads ThreadUtils and AsyncTaskExecutor use, what ErrorUtils toasts and summarises, and what
 * PaintWidthView draws. Most tests start asynchronous work and poll with waitUntil before
 * asserting. The loader and pool are singletons, so the tests that use them clear them first.
 */
package com.xinlan.imageeditlibrary.editimage

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xinlan.imageeditlibrary.R
import com.xinlan.imageeditlibrary.editimage.adapter.FilterPreviewAdapter
import com.xinlan.imageeditlibrary.editimage.adapter.FilterPreviewAdapter.FilterItem
import com.xinlan.imageeditlibrary.editimage.utils.AsyncTaskExecutor
import com.xinlan.imageeditlibrary.editimage.utils.BitmapPool
import com.xinlan.imageeditlibrary.editimage.utils.ErrorUtils
import com.xinlan.imageeditlibrary.editimage.utils.SimpleImageLoader
import com.xinlan.imageeditlibrary.editimage.utils.ThreadUtils
import com.xinlan.imageeditlibrary.editimage.view.PaintWidthView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import uts.sdk.modules.HostTest
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ImageEditLibraryTest : HostTest() {
    /**
     * The thread that callbacks are compared against when checking they ran on the main thread.
     */
    private val mainThread get() = activity.mainLooper.thread

    @Test
    fun filterPreviewAdapterBindsSelectsAndReportsClicks() {
        val preview = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val adapter = FilterPreviewAdapter()
        // One item with a preview and one without, to see both the bitmap and the placeholder.
        adapter.setFilterItems(mutableListOf(FilterItem("原图", preview, 0), FilterItem("黑白", null, 1)))
        val clicks = ArrayList<Pair<Int, String>>()
        adapter.setOnFilterClickListener { position, name -> clicks.add(position to name) }
        val list = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            // No item animator, so a rebind after a click isn't run through a change animation
            // before alpha is read.
            itemAnimator = null
            this.adapter = adapter
        }
        activity.setContentView(list)
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        fun name(position: Int) = row(position).findViewById<TextView>(R.id.filter_name)!!
        // Rows exist only after the looper has run a layout pass.
        assertTrue(waitUntil { list.findViewHolderForAdapterPosition(1) != null })

        assertEquals("黑白", name(1).text)
        assertSame(preview, (row(0).findViewById<ImageView>(R.id.filter_preview_image)!!.drawable as BitmapDrawable).bitmap)
        val placeholder = row(1).findViewById<ImageView>(R.id.filter_preview_image)!!.drawable
        assertTrue("a placeholder without preview", placeholder != null && (placeholder as? BitmapDrawable)?.bitmap !== preview)
        // The selected row is drawn at alpha 0.8 and the others at 1. Position 0 is selected
        // before any click.
        assertEquals(0.8f to 1f, row(0).alpha to row(1).alpha)

        row(1).performClick()
        // A position past the two items must neither fail nor change the list.
        adapter.updatePreviewBitmap(5, preview)
        waitUntil { row(1).alpha == 0.8f }
        assertEquals(listOf(1 to "黑白"), clicks)
        assertEquals(1f to 0.8f, row(0).alpha to row(1).alpha)
        // The selected row's name takes the highlight text colour.
        assertEquals(0xFFFF9800.toInt(), name(1).currentTextColor)
    }

    @Test
    fun simpleImageLoaderLoadsFilesAndAssetsAndCaches() {
        val loader = SimpleImageLoader.getInstance()
        loader.clearCache()
        val loaded = ArrayList<Bitmap>()
        val errors = ArrayList<Exception>()
        val callback = object : SimpleImageLoader.ImageCallback {
            override fun onSuccess(bitmap: Bitmap) { loaded.add(bitmap) }
            override fun onError(e: Exception) { errors.add(e) }
        }
        // 3000x100 into 1080x1920 comes out 750x25, a power-of-two sample: 3000/2 = 1500 still
        // exceeds 1080, while 3000/4 = 750 fits, and 100/4 = 25.
        val file = image("wide.png", 3000, 100).path
        val view = ImageView(activity)
        loader.loadInto(view, file, 1080, 1920, callback)
        loader.loadInto(ImageView(activity), "assets://sample.png", 1080, 1920, callback)
        assertTrue(waitUntil { loaded.size == 2 })
        // The asset decodes to 40x30, so a width above 40 picks the file's result.
        val sampled = loaded.first { it.width > 40 }
        assertEquals(750 to 25, sampled.width to sampled.height)
        assertSame(sampled, (view.drawable as BitmapDrawable).bitmap)
        // Reaches the private memory cache and evicts everything. The bitmap still shown by the
        // view must survive that eviction and the pool clear.
        val memoryCache = SimpleImageLoader::class.java.getDeclaredField("mMemoryCache").apply { isAccessible = true }
        (memoryCache.get(loader) as LruCache<*, *>).trimToSize(0)
        BitmapPool.getInstance().clear()
        assertFalse("an evicted bitmap that a view shows stays usable", sampled.isRecycled)
        assertTrue(loaded.any { it.width == 40 && it.height == 30 })
        // Even after the trim, loadSync without a size returns the same instance.
        assertSame("cached", sampled, loader.loadSync(file))

        // A missing file reports onError asynchronously and null synchronously.
        loader.loadAsync(File(activity.filesDir, "none.png").path, callback)
        assertTrue(waitUntil { errors.isNotEmpty() })
        assertNull(loader.loadSync(File(activity.filesDir, "none.png").path))
    }

    @Test
    fun bitmapPoolHandsBackBitmapsBySize() {
        val pool = BitmapPool.getInstance()
        pool.clear()
        val bitmap = Bitmap.createBitmap(120, 75, Bitmap.Config.ARGB_8888)
        pool.recycleBitmap(bitmap)
        // Recycling the same bitmap twice keeps a single entry.
        pool.recycleBitmap(bitmap)
        assertEquals(1, pool.stats.totalBitmapsInPools)
        // A larger bitmap of the matching config satisfies a smaller request.
        assertSame(bitmap, pool.getReusableBitmap(110, 60, Bitmap.Config.ARGB_8888))
        assertNull("a bitmap is handed out once", pool.getReusableBitmap(120, 75, null))
        // A zero dimension gets nothing.
        assertNull(pool.getReusableBitmap(0, 60, null))
        // 101x51 is smaller than 120x75 in both dimensions, so it cannot serve that request.
        pool.recycleBitmap(Bitmap.createBitmap(101, 51, Bitmap.Config.ARGB_8888))
        assertNull("none smaller than asked", pool.getReusableBitmap(120, 75, null))

        pool.recycleBitmap(bitmap)
        // On a config mismatch the lookup returns null and recycles the held bitmap.
        assertNull(pool.getReusableBitmap(120, 75, Bitmap.Config.RGB_565))
        assertTrue("a bitmap of another config is recycled", bitmap.isRecycled)
        pool.clear()
        assertEquals(0, pool.stats.totalCached)
    }

    @Test
    fun threadUtilsRunsInTheBackgroundAndCallsBackOnMain() {
        val threads = Collections.synchronizedList(ArrayList<Thread>())
        // The task throws, yet the second block still runs, and it runs on the main thread.
        ThreadUtils.executeWithCallback({ threads.add(Thread.currentThread()); throw IllegalStateException("task failed") },
            { threads.add(Thread.currentThread()) })
        assertTrue(waitUntil { threads.size == 2 })
        assertNotSame(mainThread, threads[0])
        assertSame("the callback runs even when the task throws", mainThread, threads[1])

        var ranInline = false
        // Called from the main thread, the block runs synchronously, before the call returns.
        ThreadUtils.runOnMainThread { ranInline = true }
        assertTrue(ranInline)
        assertThrows(IllegalArgumentException::class.java) { ThreadUtils.executeOnBackground(null) }
    }

    @Test
    fun asyncTaskExecutorReportsResultErrorAndCancel() {
        val events = Collections.synchronizedList(ArrayList<String>())
        fun callback() = object : AsyncTaskExecutor.Callback<String> {
            override fun doInBackground(): String? = null
            override fun onPreExecute() { events.add("pre") }
            override fun onPostExecute(result: String?) { events.add("post $result") }
            override fun onCancelled() { events.add("cancelled") }
            override fun onError(e: Exception) { events.add("error ${e.message}") }
        }
        // Success reports pre, then post with the callable's result.
        AsyncTaskExecutor.fromCallable { "done" }.callback(callback()).execute()
        assertTrue(waitUntil { events.size == 2 })
        assertEquals(listOf("pre", "post done"), events)

        events.clear()
        // A throwing callable reports pre, then error with its message, and no post.
        AsyncTaskExecutor.fromCallable<String> { throw IOException("bad") }.callback(callback()).execute()
        assertTrue(waitUntil { events.size == 2 })
        assertEquals(listOf("pre", "error bad"), events)

        events.clear()
        val started = CountDownLatch(1)
        val release = AtomicBoolean()
        // Spins until released, so cancel lands while it is running. Only cancelled is expected,
        // with no post for "late".
        val task = AsyncTaskExecutor.fromCallable {
            started.countDown()
            while (!release.get()) Thread.yield()
            "late"
        }.callback(callback()).execute()
        started.await()
        task.cancel()
        release.set(true)
        assertTrue(waitUntil { events.isNotEmpty() })
        assertEquals(listOf("cancelled"), events)

        events.clear()
        val single = Executors.newSingleThreadExecutor()
        val busy = CountDownLatch(1)
        // The single worker is kept busy, so the next task is still queued when it is cancelled.
        single.execute { busy.await() }
        AsyncTaskExecutor.fromCallable { "queued" }.callback(callback()).executor(single).execute().cancel()
        busy.countDown()
        assertTrue("a task cancelled while queued reports it", waitUntil { events.isNotEmpty() })
        assertEquals(listOf("cancelled"), events)
    }

    @Test
    fun errorUtilsToastsFromAnyThreadAndSummarises() {
        // handle is called off the main thread. The toast appears once the main looper has idled.
        val worker = Thread { ErrorUtils.handle(activity, IOException("disk"), "保存失败") }
        worker.start()
        worker.join()
        idle()
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast())

        assertEquals("disk", ErrorUtils.getErrorSummary(IOException("disk")))
        // An empty message falls back to the class's simple name; null gives the fixed
        // unknown-error text.
        assertEquals("IOException", ErrorUtils.getErrorSummary(IOException("")))
        assertEquals("未知错误", ErrorUtils.getErrorSummary(null))
        // Errors such as running out of memory or a missing class count as not recoverable, while
        // an IOException does.
        assertFalse(ErrorUtils.isRecoverable(OutOfMemoryError()))
        assertFalse(ErrorUtils.isRecoverable(NoClassDefFoundError()))
        assertTrue(ErrorUtils.isRecoverable(IOException()))
    }

    @Test
    fun paintWidthViewDrawsARingAndACircleThatGrowsWithTheWidth() {
        fun draw(width: Float): Bitmap {
            val view = PaintWidthView(activity)
            view.setPaintStrokeWidth(width)
            view.setPaintStrokeColor(Color.RED)
            view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 100, 100)
            return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        // Counts exact red pixels along the middle row, y = 50.
        fun redAcross(bitmap: Bitmap) = (0 until 100).count { bitmap.getPixel(it, 50) == Color.RED }
        val thin = draw(10f)
        val thick = draw(100f)
        // Near the left edge, a strong green component shows the ring there is white rather than
        // red.
        assertTrue("the ring is white", Color.green(thin.getPixel(2, 50)) > 128)
        assertEquals(Color.RED, thin.getPixel(50, 50))
        // The ranges allow for anti-aliased edges. Width 10 gives roughly 20 red pixels across and
        // width 100 roughly 90, so the disc grows with the stroke width.
        assertTrue(redAcross(thin) in 18..24)
        assertTrue(redAcross(thick) in 88..94)
    }
}
