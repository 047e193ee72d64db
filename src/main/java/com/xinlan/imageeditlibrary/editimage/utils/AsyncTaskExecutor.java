/*
 * Runs a Callable on a background ExecutorService and posts lifecycle callbacks to the main thread
 * through a Handler on the main Looper. execute() first posts onPreExecute, then submits the task.
 * The task ends by posting onPostExecute with the result, onError, or onCancelled. cancel() can
 * race with the task starting; the mStarted flag lets whichever side claims it first do the
 * reporting, so only one of them posts onCancelled. Instances come from Builder, fromCallable or
 * fromRunnable, and built instances always carry a callback because build() supplies a default
 * one.
 */
package com.xinlan.imageeditlibrary.editimage.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 异步任务执行器
 */
public class AsyncTaskExecutor<T> {

    private final Callable<T> mCallable;
    private final Callback<T> mCallback;
    private final ExecutorService mExecutor;
    private final Handler mMainHandler;
    /**
     * Also read by the posted onPreExecute, so a cancel that lands before the main thread runs it
     * skips onPreExecute.
     */
    private final AtomicBoolean mCancelled;
    /** Set by whichever comes first, the task starting or cancel(), so one of them reports. */
    private final AtomicBoolean mStarted;
    /**
     * Null until execute() runs; a cancel() before that only sets the flags and posts onCancelled.
     */
    private Future<T> mFuture;

    private AsyncTaskExecutor(Builder<T> builder) {
        mCallable = builder.callable;
        mCallback = builder.callback;
        // Without an explicit executor, the shared background executor from ThreadUtils is used.
        mExecutor = builder.executor != null ? builder.executor : ThreadUtils.getBackgroundExecutor();
        mMainHandler = new Handler(Looper.getMainLooper());
        mCancelled = new AtomicBoolean(false);
        mStarted = new AtomicBoolean(false);
    }

    /**
     * 执行异步任务
     */
    public AsyncTaskExecutor<T> execute() {
        // 在主线程执行onPreExecute
        if (mCallback != null) {
            // Posted before submit, so it sits ahead of any result callback the task later posts
            // to the same Handler queue.
            mMainHandler.post(() -> {
                if (!mCancelled.get()) {
                    mCallback.onPreExecute();
                }
            });
        }

        // 在后台线程执行任务
        mFuture = mExecutor.submit(() -> {
            // A cancel before the start has reported onCancelled itself.
            if (!mStarted.compareAndSet(false, true)) {
                return null;
            }
            try {
                // Once mStarted is claimed, this task owns reporting. A cancel that lands between
                // the claim and this check still yields onCancelled, and the callable is never
                // called.
                if (mCancelled.get()) {
                    if (mCallback != null) {
                        mMainHandler.post(mCallback::onCancelled);
                    }
                    return null;
                }

                T result = mCallable.call();

                // A cancel during call() that did not make it throw still turns the outcome into
                // onCancelled. The result is returned to the Future but is never passed to
                // onPostExecute.
                if (mCancelled.get()) {
                    if (mCallback != null) {
                        mMainHandler.post(mCallback::onCancelled);
                    }
                    return result;
                }

                // 在主线程执行onPostExecute
                if (mCallback != null) {
                    mMainHandler.post(() -> mCallback.onPostExecute(result));
                }
                return result;

            } catch (Exception e) {
                // onError, or onCancelled when a cancel interrupted the callable, is posted first;
                // the exception is then rethrown so the Future also completes exceptionally.
                if (mCallback != null) {
                    mMainHandler.post(mCancelled.get() ? mCallback::onCancelled : () -> mCallback.onError(e));
                }
                throw new RuntimeException(e);
            }
        });

        return this;
    }

    /**
     * 取消任务
     */
    public void cancel() {
        // The flag is set before the start claim. A task that wins the claim right after this
        // still sees the flag and reports onCancelled itself.
        mCancelled.set(true);
        // A task still queued never runs once its Future is cancelled, so onCancelled is posted here.
        if (mStarted.compareAndSet(false, true) && mCallback != null) {
            mMainHandler.post(mCallback::onCancelled);
        }
        if (mFuture != null) {
            // Passing true interrupts a running worker thread. A callable that throws because of
            // the interrupt lands in the catch, which posts onCancelled because the flag is set.
            mFuture.cancel(true);
        }
    }

    /**
     * 是否已取消
     */
    public boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * 构建器
     */
    public static class Builder<R> {
        private Callable<R> callable;
        private Callback<R> callback;
        private ExecutorService executor;

        public Builder<R> callable(Callable<R> callable) {
            this.callable = callable;
            return this;
        }

        public Builder<R> callback(Callback<R> callback) {
            this.callback = callback;
            return this;
        }

        public Builder<R> executor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        /**
         * Fails fast when no callable was set. When no callback was given, it supplies one whose
         * onError prints the stack trace and whose other hooks do nothing.
         */
        public AsyncTaskExecutor<R> build() {
            if (callable == null) {
                throw new IllegalStateException("Callable must be set");
            }
            if (callback == null) {
                // Copied to a local so the anonymous callback keeps the callable that was set at
                // build time.
                Callable<R> finalCallable = callable;
                callback = new Callback<R>() {
                    @Override
                    public R doInBackground() throws Exception {
                        return finalCallable.call();
                    }

                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public void onPostExecute(R result) {
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }
                };
            }
            return new AsyncTaskExecutor<>(this);
        }

        /**
         * Shortcut for build().execute(); it returns the instance already running.
         */
        public AsyncTaskExecutor<R> execute() {
            return build().execute();
        }
    }

    /**
     * 从Callable创建Builder
     */
    public static <T> Builder<T> fromCallable(Callable<T> callable) {
        return new Builder<T>().callable(callable);
    }

    /**
     * 创建简单的异步任务
     */
    public static AsyncTaskExecutor<Void> fromRunnable(Runnable task, Runnable onPostExecute) {
        // The Runnable becomes a Callable that returns null. onPostExecute runs on the main thread
        // only after the Runnable finishes without an error or a cancel, and a null onPostExecute
        // is allowed. The task is already submitted when this returns.
        return new Builder<Void>()
                .callable(() -> {
                    task.run();
                    return null;
                })
                .callback(new Callback<Void>() {
                    @Override
                    public void onPreExecute() {
                    }

                    @Override
                    public Void doInBackground() throws Exception {
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        if (onPostExecute != null) {
                            onPostExecute.run();
                        }
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                    }
                })
                .build()
                .execute();
    }

    /**
     * 异步任务回调接口
     */
    public interface Callback<R> {
        /**
         * 后台执行
         */
        R doInBackground() throws Exception;

        /**
         * 执行前（在主线程）
         */
        void onPreExecute();

        /**
         * 执行后（在主线程）
         */
        void onPostExecute(R result);

        /**
         * 已取消（在主线程）
         */
        void onCancelled();

        /**
         * 发生错误（在主线程）
         */
        void onError(Exception e);
    }

    /**
     * 简化的回调接口
     */
    public interface SimpleCallback<R> {
        R doInBackground() throws Exception;

        void onError(Exception e);

        void onPostExecute(R result);
    }
}
