/*
 * Static helpers that log exceptions under one tag; handle also shows the user a short toast on
 * the main thread. The sDebugMode flag set by init decides how much is logged: the full stack
 * trace in debug mode, only the message otherwise. The same flag decides whether handleOOM
 * rethrows and whether init chains a logging uncaught-exception handler. Until init is called,
 * debug mode is off.
 */
package com.xinlan.imageeditlibrary.editimage.utils;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常处理工具类
 * 统一处理应用中的异常和错误
 */
public class ErrorUtils {

    private static final String TAG = "ErrorUtils";
    private static boolean sDebugMode = false;

    /**
     * 初始化异常处理器
     */
    public static void init(boolean debugMode) {
        sDebugMode = debugMode;

        if (debugMode) {
            // The handler logs, then hands the exception on to the earlier default handler, so the
            // usual crash handling stays.
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            // Each call in debug mode wraps whatever handler is current, so calling init twice
            // logs an uncaught exception twice.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                Log.e(TAG, "Uncaught exception: " + e.getMessage(), e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            });
        }
    }

    /**
     * 静默处理异常（不显示给用户）
     */
    public static void silent(Exception e) {
        logError("Silent error", e);
    }

    /**
     * 处理异常并显示给用户
     */
    public static void handle(Context context, Exception e) {
        handle(context, e, "操作失败");
    }

    /**
     * 处理异常并显示自定义消息
     */
    public static void handle(Context context, Exception e, String defaultMessage) {
        logError(defaultMessage, e);

        // A Toast is shown from the main thread, so calls from worker threads are posted there
        // through ThreadUtils.
        if (!isMainThread()) {
            ThreadUtils.runOnMainThread(() -> showToast(context, defaultMessage));
        } else {
            showToast(context, defaultMessage);
        }
    }

    /**
     * 处理内存溢出异常
     */
    public static void handleOOM(OutOfMemoryError error, String operation) {
        logError("OOM while " + operation, error);

        // 通知系统回收内存
        System.gc();

        // System.gc() above only requests a collection. In debug mode the same error is rethrown
        // after logging so it still crashes; otherwise the caller carries on.
        if (sDebugMode) {
            throw error;
        }
    }

    /**
     * 处理文件操作异常
     */
    public static void handleFileException(Exception e, String filePath) {
        logError("文件操作失败：" + getFileName(filePath), e);
    }

    /**
     * 处理图片加载异常
     */
    public static void handleImageLoadException(Exception e, String imagePath) {
        logError("图片加载失败：" + getFileName(imagePath), e);
    }

    /**
     * 判断是否为可恢复的异常
     */
    public static boolean isRecoverable(Throwable e) {
        // OutOfMemoryError, StackOverflowError and any LinkageError subclass, such as
        // NoClassDefFoundError, count as unrecoverable. Any other Throwable, including other
        // Errors and null, returns true.
        if (e instanceof OutOfMemoryError) {
            return false;
        }
        if (e instanceof StackOverflowError) {
            return false;
        }
        if (e instanceof LinkageError) {
            return false;
        }
        return true;
    }

    /**
     * 获取错误描述
     */
    public static String getErrorSummary(Exception e) {
        if (e == null) {
            return "未知错误";
        }

        String message = e.getMessage();
        // An empty message counts as missing, so a bare new IllegalStateException() yields
        // "IllegalStateException".
        if (message != null && !message.isEmpty()) {
            return message;
        }

        return e.getClass().getSimpleName();
    }

    /**
     * 获取完整的堆栈跟踪
     */
    public static String getFullStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * 记录错误日志
     */
    private static void logError(String message, Throwable error) {
        // Outside debug mode the stack trace is dropped, and a null message logs as "message:
        // null".
        if (sDebugMode) {
            Log.e(TAG, message, error);
        } else {
            // 非调试模式只记录简要信息
            Log.e(TAG, message + ": " + error.getMessage());
        }
    }

    /**
     * 显示Toast提示
     */
    private static void showToast(Context context, String message) {
        if (context != null && message != null) {
            // Toast failures are logged rather than thrown, so reporting an error cannot raise a
            // new one.
            try {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                logError("Failed to show toast", e);
            }
        }
    }

    /**
     * 是否在主线程
     */
    private static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * 获取文件名
     */
    private static String getFileName(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return "未知文件";
        }
        int lastSlash = filePath.lastIndexOf('/');
        // "/sdcard/a.jpg" gives "a.jpg". A trailing slash leaves nothing after it, so
        // "/sdcard/dir/" is returned whole, and so is a path without any slash.
        if (lastSlash >= 0 && lastSlash < filePath.length() - 1) {
            return filePath.substring(lastSlash + 1);
        }
        return filePath;
    }
}
