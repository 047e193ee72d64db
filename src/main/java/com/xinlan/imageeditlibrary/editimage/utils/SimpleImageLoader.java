/*
 * Loads bitmaps, downsampled to a size limit, and keeps them in a two-level in-memory cache keyed
 * by the path string. Each public load method first checks getFromCache, which looks in a
 * byte-bounded LruCache and then in a map of soft references. On a miss, loadInto and loadAsync
 * decode on a ThreadUtils background thread and deliver the result through runOnMainThread, while
 * loadSync decodes on the calling thread. Every successful decode goes through addToCache, which
 * writes both levels, so a bitmap evicted from the LRU can still be found through its soft
 * reference until the garbage collector clears it.
 */
package com.xinlan.imageeditlibrary.editimage.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 简化的图片加载工具
 */
public class SimpleImageLoader {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a partly constructed loader.
     */
    private static volatile SimpleImageLoader sInstance;
    private static final String TAG = "SimpleImageLoader";

    // 默认最大尺寸
    private static final int DEFAULT_MAX_WIDTH = 1080;
    /**
     * These are the limits used by every overload that takes no size, and they bound width and
     * height separately.
     */
    private static final int DEFAULT_MAX_HEIGHT = 1920;

    // LruCache 缓存（内存优先）
    private final LruCache<String, Bitmap> mMemoryCache;

    // 软引用缓存（内存不足时自动回收）
    private final ConcurrentHashMap<String, SoftReference<Bitmap>> mSoftCache;

    /**
     * The cache budget is one eighth of the VM heap limit in bytes, so a 256 MB limit gives a 32
     * MB LRU; sizeOf reports bytes, so the two units match.
     */
    private SimpleImageLoader() {
        // 计算可用内存（约1/8）
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 8);

        // 初始化 LruCache
        mMemoryCache = new LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Counting bytes rather than entries makes maxSize a memory budget; at 4 bytes per
                // pixel a 1080x1920 bitmap costs 1080*1920*4 = 8,294,400 bytes.
                return bitmap.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // An evicted bitmap may still be shown by an ImageView and is still returned from
                // the soft cache, so it is neither pooled for reuse nor recycled here: the soft
                // reference lets the garbage collector free it once nothing uses it.
            }
        };

        // 初始化软引用缓存
        mSoftCache = new ConcurrentHashMap<>();

    }

    /**
     * The unsynchronized check keeps the common path lock-free, and the second check inside the
     * lock stops two threads that both saw null from creating two loaders.
     */
    public static SimpleImageLoader getInstance() {
        if (sInstance == null) {
            synchronized (SimpleImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new SimpleImageLoader();
                }
            }
        }
        return sInstance;
    }

    /**
     * 异步加载图片到 ImageView（使用默认尺寸限制）
     */
    public void loadInto(final ImageView imageView, final String imagePath) {
        loadInto(imageView, imagePath, DEFAULT_MAX_WIDTH, DEFAULT_MAX_HEIGHT, null);
    }

    /**
     * 异步加载图片到 ImageView
     * @param imageView 目标 ImageView
     * @param imagePath 图片路径
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @param callback 加载回调（可为null）
     */
    public void loadInto(final ImageView imageView, final String imagePath,
                        final int maxWidth, final int maxHeight,
                        final ImageCallback callback) {
        // Invalid arguments are reported synchronously on the caller's thread, not posted to the
        // main thread.
        if (imageView == null || imagePath == null || imagePath.isEmpty()) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("imageView or imagePath is null"));
            }
            return;
        }

        // 检查缓存
        Bitmap cachedBitmap = getFromCache(imagePath);
        // A cache hit is applied to the view and reported synchronously on whatever thread called
        // loadInto.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            imageView.setImageBitmap(cachedBitmap);
            if (callback != null) {
                callback.onSuccess(cachedBitmap);
            }
            return;
        }

        // 异步加载
        ThreadUtils.executeWithCallback(() -> {
            try {
                Bitmap result;
                if (imagePath.startsWith("assets://")) {
                    result = loadFromAssets(imageView.getContext(), imagePath, maxWidth, maxHeight);
                } else {
                    result = BitmapUtils.getSampledBitmap(
                        imagePath, maxWidth, maxHeight);
                }

                if (result != null) {
                    addToCache(imagePath, result);
                    final Bitmap finalResult = result;
                    // The view update and the success callback are two separate posts to the same
                    // main-thread Handler, which runs them in posting order, so the view already
                    // shows the bitmap when onSuccess fires.
                    ThreadUtils.runOnMainThread(() -> {
                        if (finalResult != null && !finalResult.isRecycled()) {
                            imageView.setImageBitmap(finalResult);
                        }
                    });

                    if (callback != null) {
                        ThreadUtils.runOnMainThread(() -> callback.onSuccess(finalResult));
                    }
                } else if (callback != null) {
                    ThreadUtils.runOnMainThread(() ->
                        callback.onError(new Exception("Failed to decode bitmap")));
                }
            } catch (Exception e) {
                // Decode exceptions are caught inside the task, so they reach the callback instead
                // of the executor; with no callback they are dropped silently.
                if (callback != null) {
                    ThreadUtils.runOnMainThread(() -> callback.onError(e));
                }
            }
        }, null);
    }

    /**
     * 从 assets 加载图片
     */
    private Bitmap loadFromAssets(final Context context, final String imagePath,
                                  final int maxWidth, final int maxHeight) {
        if (context == null || imagePath == null) {
            return null;
        }

        final String assetName = imagePath.substring("assets://".length());
        final AssetManager am = context.getAssets();
        InputStream stream = null;

        try {
            // 读取尺寸
            stream = am.open(assetName);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the header into outWidth and outHeight, without allocating
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);

            // The bounds pass has consumed the stream, so it is closed and the asset is opened
            // again for the real decode; the finally block closes that second stream.
            stream.close();

            // 计算采样率
            final int sampleSize = calculateInSampleSize(options, maxWidth, maxHeight);

            // 重新读取
            stream = am.open(assetName);
            options.inJustDecodeBounds = false;
            // The same options object is reused, now decoding pixels at the computed power-of-two
            // sample size.
            options.inSampleSize = sampleSize;

            return BitmapFactory.decodeStream(stream, null, options);

        } catch (IOException e) {
            e.printStackTrace();
            // Open or read failures yield null, which loadInto turns into a Failed to decode
            // bitmap error.
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 计算采样率
     */
    private int calculateInSampleSize(final BitmapFactory.Options options,
                                     final int maxWidth, final int maxHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images within both limits keep a sample size of 1. Otherwise the size doubles while half
        // of each dimension, divided by the current size, still reaches its limit. For 8000x6000
        // against 1080x1920 the halves are 4000 and 3000; they pass at 1 and fail at 2 because
        // 1500<1920, so the result is 2 and the decode is 4000x3000.
        if (height > maxHeight || width > maxWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= maxHeight &&
                   (halfWidth / inSampleSize) >= maxWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 异步加载图片（带回调）
     */
    public void loadAsync(final String imagePath, final ImageCallback callback) {
        loadAsync(imagePath, DEFAULT_MAX_WIDTH, DEFAULT_MAX_HEIGHT, callback);
    }

    /**
     * 异步加载图片（带尺寸限制和回调）
     */
    public void loadAsync(final String imagePath, final int maxWidth, final int maxHeight,
                         final ImageCallback callback) {
        if (imagePath == null || imagePath.isEmpty()) {
            if (callback != null) {
                callback.onError(new IllegalArgumentException("imagePath is null or empty"));
            }
            return;
        }

        // 检查缓存
        Bitmap cachedBitmap = getFromCache(imagePath);
        // This is the same lookup as loadInto, and a hit calls onSuccess synchronously on the
        // calling thread.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            if (callback != null) {
                callback.onSuccess(cachedBitmap);
            }
            return;
        }

        // 异步加载
        ThreadUtils.executeWithCallback(() -> {
            try {
                Bitmap bitmap = BitmapUtils.getSampledBitmap(
                    imagePath, maxWidth, maxHeight);
                if (bitmap != null) {
                    addToCache(imagePath, bitmap);
                    if (callback != null) {
                        ThreadUtils.runOnMainThread(() -> callback.onSuccess(bitmap));
                    }
                } else if (callback != null) {
                    ThreadUtils.runOnMainThread(() ->
                        callback.onError(new Exception("Failed to decode bitmap")));
                }
            } catch (Exception e) {
                if (callback != null) {
                    ThreadUtils.runOnMainThread(() -> callback.onError(e));
                }
            }
        }, null);
    }

    /**
     * 同步加载图片（会阻塞调用线程）
     */
    public Bitmap loadSync(final String imagePath) {
        return loadSync(imagePath, DEFAULT_MAX_WIDTH, DEFAULT_MAX_HEIGHT);
    }

    /**
     * 同步加载图片（带尺寸限制，会阻塞调用线程）
     */
    public Bitmap loadSync(final String imagePath, final int maxWidth, final int maxHeight) {
        if (imagePath == null || imagePath.isEmpty()) {
            return null;
        }

        // 检查缓存
        Bitmap cachedBitmap = getFromCache(imagePath);
        // Everything, including the decode, runs on the calling thread, and every failure is
        // signalled by returning null.
        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
            return cachedBitmap;
        }

        // 同步加载
        try {
            Bitmap bitmap = BitmapUtils.getSampledBitmap(
                imagePath, maxWidth, maxHeight);
            if (bitmap != null) {
                addToCache(imagePath, bitmap);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 从缓存获取 Bitmap
     */
    private Bitmap getFromCache(final String imagePath) {
        if (imagePath == null) {
            return null;
        }

        // 先从 LruCache 获取
        Bitmap bitmap = mMemoryCache.get(imagePath);
        // A soft-cache hit is returned without being put back into the LRU, so its recency is not
        // refreshed.
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }

        // 再从软引用缓存获取
        SoftReference<Bitmap> softRef = mSoftCache.get(imagePath);
        if (softRef != null) {
            bitmap = softRef.get();
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }

        return null;
    }

    /**
     * 添加到缓存
     */
    private void addToCache(final String imagePath, final Bitmap bitmap) {
        // Recycled bitmaps are refused so that the cache never serves one; reads still recheck
        // isRecycled because a caller may recycle a bitmap after it was cached.
        if (imagePath == null || bitmap == null || bitmap.isRecycled()) {
            return;
        }

        mMemoryCache.put(imagePath, bitmap);
        // Both levels hold the same bitmap. A repeated path replaces the entry in each, and
        // LruCache calls entryRemoved for the replaced value.
        mSoftCache.put(imagePath, new SoftReference<>(bitmap));
    }

    /**
     * 从缓存中移除图片
     */
    public void removeFromCache(final String imagePath) {
        if (imagePath == null) {
            return;
        }
        // Both levels must be cleared, or getFromCache would still find the bitmap through its
        // soft reference.
        mMemoryCache.remove(imagePath);
        mSoftCache.remove(imagePath);
    }

    /**
     * 清空所有缓存
     */
    public void clearCache() {
        // evictAll fires entryRemoved for each entry, which does nothing, so the bitmaps are left
        // to the garbage collector rather than recycled.
        mMemoryCache.evictAll();
        mSoftCache.clear();
    }

    /**
     * 获取缓存统计信息
     */
    public CacheStats getCacheStats() {
        CacheStats stats = new CacheStats();
        stats.memoryCacheSize = mMemoryCache.size();
        stats.maxMemoryCacheSize = mMemoryCache.maxSize();
        // This counts map entries, including ones whose soft referent has already been cleared,
        // since entries leave the map only through removeFromCache or clearCache.
        stats.softCacheSize = mSoftCache.size();
        return stats;
    }

    /**
     * 图片加载回调接口
     */
    public interface ImageCallback {
        void onSuccess(Bitmap bitmap);
        void onError(Exception e);
    }

    /**
     * 缓存统计信息
     */
    public static class CacheStats {
        public int memoryCacheSize;
        public int maxMemoryCacheSize;
        public int softCacheSize;

        @Override
        public String toString() {
            // Both memory figures are in bytes because sizeOf returns byte counts, so dividing by
            // 1024 gives KB; a 33,554,432-byte budget prints as 32768KB.
            return String.format("CacheStats{memory=%dKB/%dKB, soft=%d}",
                memoryCacheSize / 1024, maxMemoryCacheSize / 1024, softCacheSize);
        }
    }
}
