/*
 * Keeps bitmaps for reuse in a process-wide singleton, storing each one twice. One copy goes into
 * lists bucketed by rounded size, the other into an LruCache keyed by pixel count and bounded by
 * byte count. recycleBitmap adds a bitmap to both; getReusableBitmap looks in the matching bucket
 * first, then in the cache, and hands out a hit only after take() has removed it from both. A
 * cache eviction recycles the bitmap while it may still sit in a bucket list, so reads of the
 * lists skip recycled bitmaps. Most mutating methods synchronize on the instance.
 */
package com.xinlan.imageeditlibrary.editimage.utils;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * 位图池 - 使用LruCache优化内存管理
 */
public class BitmapPool {

    private static final String TAG = "BitmapPool";
    /**
     * Counted in bytes via sizeOf. One 1080x1920 ARGB_8888 bitmap takes 8,294,400 bytes, so two
     * fit and a third evicts the least recently used.
     */
    private static final int MAX_CACHE_MEMORY = 20 * 1024 * 1024; // 20MB
    /**
     * Limit per bucket; recycleBitmap drops the oldest entry when a bucket already holds this
     * many.
     */
    private static final int MAX_BITMAP_COUNT = 20;

    private final LruCache<Integer, Bitmap> mBitmapCache;
    private final SparseArray<ArrayList<Bitmap>> mBitmapPools;

    private static volatile BitmapPool sInstance;

    private BitmapPool() {
        mBitmapCache = new LruCache<Integer, Bitmap>(MAX_CACHE_MEMORY) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
                // Only evictions recycle. An entry replaced by put or dropped through remove stays
                // usable, which lets take() hand out a bitmap without it being recycled.
                if (evicted && oldValue != null && !oldValue.isRecycled()) {
                    oldValue.recycle();
                }
            }
        };

        mBitmapPools = new SparseArray<>();
    }

    public static BitmapPool getInstance() {
        // Double-checked locking; sInstance is volatile, so other threads see a fully built pool.
        if (sInstance == null) {
            synchronized (BitmapPool.class) {
                if (sInstance == null) {
                    sInstance = new BitmapPool();
                }
            }
        }
        return sInstance;
    }

    /**
     * 获取可复用的Bitmap
     */
    public synchronized Bitmap getReusableBitmap(int width, int height, Bitmap.Config config) {
        if (width <= 0 || height <= 0) {
            return null;
        }

        // A request for 1080x1920 gives 22*1000 + 39 = 22039, the same bucket as a 1060x1910
        // bitmap.
        int key = getSizeKey(width, height);
        ArrayList<Bitmap> pool = mBitmapPools.get(key);

        // Only the last bitmap in the bucket is tried. When it is too small or gets recycled, the
        // search moves to the cache, not to other bucket entries.
        if (pool != null && !pool.isEmpty()) {
            // 取出最后一个位图
            Bitmap bitmap = pool.remove(pool.size() - 1);
            if (bitmap != null && !bitmap.isRecycled()) {
                // A bucket also holds bitmaps up to 49 px smaller than the request; such a one goes
                // back for a later, smaller request.
                if (bitmap.getWidth() < width || bitmap.getHeight() < height) {
                    pool.add(bitmap);
                } else if (config == null || config == bitmap.getConfig()) {
                    return take(bitmap);
                } else {
                    // 配置不匹配，回收
                    // It leaves the cache first, whose sizes a recycled bitmap would upset.
                    take(bitmap).recycle();
                }
            }
        }

        // 尝试从LruCache获取
        Integer cacheKey = width * height;
        // The cache key is the exact pixel count. For a 100x200 request, a 200x100 bitmap shares
        // key 20000 but fails the width check below.
        Bitmap cached = mBitmapCache.get(cacheKey);
        if (cached != null && !cached.isRecycled()) {
            if (cached.getWidth() >= width && cached.getHeight() >= height) {
                if (config == null || config == cached.getConfig()) {
                    return take(cached);
                }
            }
        }

        // Null means nothing fits, and the caller has to allocate its own bitmap.
        return null;
    }

    /**
     * Takes a handed-out bitmap out of its size pool and the cache, so that neither recycles it
     * nor hands it to another caller while it is in use.
     */
    private Bitmap take(Bitmap bitmap) {
        ArrayList<Bitmap> pool = mBitmapPools.get(getSizeKey(bitmap.getWidth(), bitmap.getHeight()));
        if (pool != null) {
            pool.remove(bitmap);
        }
        Integer cacheKey = bitmap.getWidth() * bitmap.getHeight();
        // Removed from the cache only when this exact object is the entry, since another bitmap
        // with the same pixel count may hold the key. remove does not count as eviction, so the
        // bitmap is not recycled.
        if (mBitmapCache.get(cacheKey) == bitmap) {
            mBitmapCache.remove(cacheKey);
        }
        return bitmap;
    }

    /**
     * 回收Bitmap到池中
     */
    public synchronized void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        // 检查是否已经在池中
        if (containsBitmap(bitmap)) {
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int key = getSizeKey(width, height);

        ArrayList<Bitmap> pool = mBitmapPools.get(key);
        if (pool == null) {
            pool = new ArrayList<>(MAX_BITMAP_COUNT);
            mBitmapPools.put(key, pool);
        }

        // 限制池大小
        if (pool.size() < MAX_BITMAP_COUNT) {
            pool.add(bitmap);
        } else {
            // 移除最老的位图并回收
            Bitmap oldest = pool.remove(0);
            if (oldest != null && !oldest.isRecycled()) {
                // take() also drops it from the cache before it is recycled, which keeps the
                // cache's byte total consistent.
                take(oldest).recycle();
            }
            pool.add(bitmap);
        }

        // 同时放入LruCache
        Integer cacheKey = width * height;
        // The same bitmap object lives in both structures; clear() recycles it once, and the
        // isRecycled checks skip it in the pools.
        mBitmapCache.put(cacheKey, bitmap);
    }

    /**
     * 获取尺寸的键值
     */
    private int getSizeKey(int width, int height) {
        // 将尺寸分组，提高命中率
        int widthKey = (width + 49) / 50 * 1000;
        // Both sides round up to multiples of 50 px, with the width bucket scaled by 1000 and the
        // height bucket added. For example, 101x50 gives 3*1000 + 1 = 3001.
        int heightKey = (height + 49) / 50;
        return widthKey + heightKey;
    }

    /**
     * 检查是否包含指定的位图
     */
    private boolean containsBitmap(Bitmap bitmap) {
        int key = getSizeKey(bitmap.getWidth(), bitmap.getHeight());
        ArrayList<Bitmap> pool = mBitmapPools.get(key);
        if (pool != null) {
            for (Bitmap b : pool) {
                if (b == bitmap) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 清理所有缓存
     */
    public synchronized void clear() {
        // evictAll counts as eviction, so entryRemoved recycles every cached bitmap. It runs first:
        // a bitmap recycled before it leaves the cache would report a size of 0 and make it throw.
        mBitmapCache.evictAll();
        // 回收池中的位图
        for (int i = 0; i < mBitmapPools.size(); i++) {
            ArrayList<Bitmap> pool = mBitmapPools.valueAt(i);
            if (pool != null) {
                for (Bitmap bitmap : pool) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                pool.clear();
            }
        }
        mBitmapPools.clear();
    }

    /**
     * 获取缓存信息
     */
    public PoolStats getStats() {
        PoolStats stats = new PoolStats();
        stats.totalPools = mBitmapPools.size();
        // snapshot() copies the entries, so this counts cached bitmaps without changing their
        // recency. size() is the byte total from sizeOf.
        stats.totalCached = mBitmapCache.snapshot().size();
        stats.cacheMemory = mBitmapCache.size();
        stats.maxCacheMemory = MAX_CACHE_MEMORY;

        int totalBitmaps = 0;
        for (int i = 0; i < mBitmapPools.size(); i++) {
            ArrayList<Bitmap> pool = mBitmapPools.valueAt(i);
            if (pool != null) {
                totalBitmaps += pool.size();
            }
        }
        stats.totalBitmapsInPools = totalBitmaps;

        return stats;
    }

    public static class PoolStats {
        public int totalPools;
        public int totalCached;
        public int totalBitmapsInPools;
        public int cacheMemory;
        public int maxCacheMemory;

        @Override
        public String toString() {
            // Byte counts print in MB with two decimals; 20971520 prints as 20.00MB.
            return String.format(
                    "PoolStats{pools=%d, cached=%d, bitmaps=%d, memory=%.2fMB/%.2fMB}",
                    totalPools, totalCached, totalBitmapsInPools,
                    cacheMemory / 1024.0 / 1024.0,
                    maxCacheMemory / 1024.0 / 1024.0
            );
        }
    }
}
