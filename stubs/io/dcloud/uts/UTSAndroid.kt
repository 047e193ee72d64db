/*
 * Stand-in for the uni-app host's UTSAndroid, which no registry serves: it holds what the host hands in
 * (the uni activity, the app context, the cache folder) and passes activity results to the listeners
 * that the plugin modules register. Only the members the modules call, plus the host's setters.
 */
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File

object UTSAndroid {
    private var uniActivity: Activity? = null
    private var context: Context? = null
    private var cachePath: String? = null
    private val resultListeners = ArrayList<(Number, Number, Intent?) -> Unit>()

    @get:JvmName("appContextValue")
    val appContext: Context?
        get() = context

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = context

    /** The app's cache folder, ending in "/" so that callers can add a file name directly. */
    fun getAppCachePath(): String? = cachePath

    fun convert2AbsFullPath(path: String): String =
        if (path.startsWith("file://")) Uri.parse(path).path ?: path else path

    /** This host has no FileProvider. */
    fun getFileProviderUri(file: File): Uri? = null

    fun onAppActivityResult(listener: (Number, Number, Intent?) -> Unit) {
        resultListeners.add(listener)
    }

    fun offAppActivityResult() {
        resultListeners.clear()
    }

    // The host's side.

    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun setAppContext(appContext: Context?) {
        context = appContext
    }

    fun setAppCachePath(path: String?) {
        cachePath = path
    }

    /** Hands an activity result to every listener registered when it arrives. */
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (listener in resultListeners.toList()) {
            listener(requestCode, resultCode, data)
        }
    }
}
