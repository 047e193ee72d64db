/*
 * Holds three process-wide executors built once in the static initializer, plus a Handler on the
 * main looper for handing work back to the UI thread. executeWithCallback chains the two: the task
 * runs on the bounded background pool, and its optional completion Runnable is then passed to
 * runOnMainThread even when the task throws. The executors are static final and never rebuilt, so
 * after shutdown they stay unusable for the rest of the process.
 */
package com.xinlan.imageeditlibrary.editimage.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池工具类
 *
 * 提供全局线程池管理
 */
public class ThreadUtils {

    private static final String TAG = "ThreadUtils";

    // 核心线程数：CPU核心数减1，最少2个，最多4个
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Clamps the CPU count minus one to between 2 and 4 core threads: 8 CPUs give min(7,4)=4 and 2
     * CPUs give max(2,1)=2. With 8 CPUs, MAXIMUM_POOL_SIZE is 17.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));

    // 最大线程数：CPU核心数的2倍加1
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    // 线程空闲存活时间（秒）
    private static final int KEEP_ALIVE_SECONDS = 30;

    // 主线程Handler
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // 后台线程池
    private static final ExecutorService sBackgroundExecutor;

    // 单线程执行器 - 用于顺序执行任务
    private static final ExecutorService sSingleExecutor;

    // 缓存线程池 - 工作线程会在空闲60秒后回收
    private static final ExecutorService sCachedExecutor;

    // 初始化线程池（在类加载时创建）
    static {
        // 线程工厂
        ThreadFactory backgroundThreadFactory = new ThreadFactory() {
            // The counter belongs to the factory instance, and this one factory serves both the
            // background pool and the single executor, so their thread names share one number
            // sequence.
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("ImageEdit-Background-" + mCount.getAndIncrement());
                thread.setPriority(Thread.NORM_PRIORITY - 1); // 略低优先级
                return thread;
            }
        };

        // 后台线程池：核心线程数固定，最大线程数限制，队列缓存任务
        sBackgroundExecutor = new ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_SECONDS,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(128),
            backgroundThreadFactory,
            new ThreadPoolExecutor.CallerRunsPolicy() // 超限时在调用线程执行
        );

        // 单线程执行器：用于需要顺序执行的任务
        sSingleExecutor = Executors.newSingleThreadExecutor(backgroundThreadFactory);

        // 缓存线程池：守护线程
        sCachedExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("ImageEdit-Cached-" + mCount.getAndIncrement());
                // Daemon threads do not hold the JVM open at exit.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * 获取后台线程池
     */
    public static ExecutorService getBackgroundExecutor() {
        return sBackgroundExecutor;
    }

    /**
     * 获取单线程执行器
     */
    public static ExecutorService getSingleExecutor() {
        return sSingleExecutor;
    }

    /**
     * 获取缓存线程池
     */
    public static ExecutorService getCachedExecutor() {
        return sCachedExecutor;
    }

    /**
     * 执行后台任务
     * @param task 要执行的任务
     */
    public static void executeOnBackground(final Runnable task) {
        if (task == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        // The pool adds threads beyond the core count only after its 128-slot queue is full. Once
        // it is also at its maximum, CallerRunsPolicy runs the task on the submitting thread,
        // which may be the main thread. After shutdown, that policy discards the task silently
        // instead.
        sBackgroundExecutor.execute(task);
    }

    /**
     * 执行后台任务并在完成后回调主线程
     * @param backgroundTask 后台任务
     * @param callback 主线程回调
     */
    public static void executeWithCallback(
            final Runnable backgroundTask,
            final Runnable callback) {
        executeOnBackground(() -> {
            try {
                // The finally block posts the completion callback even if the task throws, and the
                // exception still propagates into the pool thread.
                backgroundTask.run();
            } finally {
                if (callback != null) {
                    runOnMainThread(callback);
                }
            }
        });
    }

    /**
     * 在单线程执行器上执行任务（保证顺序）
     * @param task 要执行的任务
     */
    public static void executeOnSingleThread(final Runnable task) {
        if (task == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        // One worker takes tasks in submission order, so each task sees the effects of earlier
        // ones; this executor's default policy throws RejectedExecutionException after shutdown.
        sSingleExecutor.execute(task);
    }

    /**
     * 在缓存线程池执行任务
     * @param task 要执行的任务
     */
    public static void executeOnCached(final Runnable task) {
        if (task == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        sCachedExecutor.execute(task);
    }

    /**
     * 在主线程执行
     * @param task 要执行的任务
     */
    public static void runOnMainThread(final Runnable task) {
        if (task == null) {
            return;
        }

        // On the main thread the task runs inline before this method returns; from any other
        // thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 当前已在主线程
            task.run();
        } else {
            // 切换到主线程
            MAIN_HANDLER.post(task);
        }
    }

    /**
     * 延迟在主线程执行
     * @param task 要执行的任务
     * @param delayMillis 延迟时间（毫秒）
     */
    public static void runOnMainThreadDelayed(final Runnable task, long delayMillis) {
        if (task == null) {
            return;
        }
        // This always posts, even from the main thread, so the delay is honored.
        MAIN_HANDLER.postDelayed(task, delayMillis);
    }

    /**
     * 移除待执行的任务
     * @param task 要移除的任务
     */
    public static void removeCallbacks(final Runnable task) {
        if (task != null) {
            // Only pending posts of this exact Runnable instance are removed, so callers must keep
            // the reference they posted.
            MAIN_HANDLER.removeCallbacks(task);
        }
    }

    /**
     * 关闭所有线程池
     */
    public static void shutdown() {
        // All three executors stop accepting work before any waiting begins, so they drain in
        // parallel. Each wait lasts up to 5 seconds, at most 15 in total.
        sBackgroundExecutor.shutdown();
        sSingleExecutor.shutdown();
        sCachedExecutor.shutdown();

        try {
            // 每个线程池等待最多5秒
            if (!sBackgroundExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                sBackgroundExecutor.shutdownNow();
            }
            if (!sSingleExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                sSingleExecutor.shutdownNow();
            }
            if (!sCachedExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                sCachedExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupt during the waits forces all three executors down and restores the
            // interrupt flag for the caller.
            sBackgroundExecutor.shutdownNow();
            sSingleExecutor.shutdownNow();
            sCachedExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 检查后台线程池是否已关闭
     */
    public static boolean isBackgroundExecutorShutdown() {
        return sBackgroundExecutor.isShutdown();
    }

    /**
     * 获取后台线程池的活动线程数量
     */
    public static int getActiveThreadCount() {
        // The static block always builds a ThreadPoolExecutor here, and the fallback of 0 guards
        // the cast.
        if (sBackgroundExecutor instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) sBackgroundExecutor;
            return executor.getActiveCount();
        }
        return 0;
    }

    @FunctionalInterface
    public interface RunnableExecutor {
        /**
         * It has the same single-method shape as executeOnBackground, so a method reference such
         * as ThreadUtils::executeOnBackground fits it.
         */
        void execute(Runnable task);
    }
}
