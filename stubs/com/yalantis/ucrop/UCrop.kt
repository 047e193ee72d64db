/*
 * Stand-in for the uCrop library (com.yalantis.ucrop), which no registry here serves: the builder the
 * crop module calls, which starts UCropActivity of this stand-in, and the readers of its result.
 */
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class UCrop private constructor(private val source: Uri, private val destination: Uri) {
    private val extras = Bundle()

    fun withMaxResultSize(width: Int, height: Int): UCrop {
        extras.putInt(EXTRA_MAX_SIZE_X, width)
        extras.putInt(EXTRA_MAX_SIZE_Y, height)
        return this
    }

    fun withOptions(options: Options): UCrop {
        extras.putAll(options.bundle)
        return this
    }

    fun start(activity: Activity, requestCode: Int) {
        val intent = Intent(activity, UCropActivity::class.java)
            .putExtras(extras)
            .putExtra(EXTRA_INPUT_URI, source)
            .putExtra(EXTRA_OUTPUT_URI, destination)
        activity.startActivityForResult(intent, requestCode)
    }

    /** Settings for the crop screen; this stand-in has no screen, so only the quality is used. */
    class Options {
        val bundle = Bundle()

        fun setCompressionQuality(quality: Int) = bundle.putInt(EXTRA_COMPRESSION_QUALITY, quality)
        fun setShowCropFrame(show: Boolean) = bundle.putBoolean("$PREFIX.ShowCropFrame", show)
        fun setShowCropGrid(show: Boolean) = bundle.putBoolean("$PREFIX.ShowCropGrid", show)
        fun setFreeStyleCropEnabled(enabled: Boolean) = bundle.putBoolean("$PREFIX.FreeStyleCrop", enabled)
        fun setHideBottomControls(hide: Boolean) = bundle.putBoolean("$PREFIX.HideBottomControls", hide)
        fun setToolbarColor(color: Int) = bundle.putInt("$PREFIX.ToolbarColor", color)
        fun setStatusBarColor(color: Int) = bundle.putInt("$PREFIX.StatusBarColor", color)
        fun setCropFrameColor(color: Int) = bundle.putInt("$PREFIX.CropFrameColor", color)
        fun setCropGridColor(color: Int) = bundle.putInt("$PREFIX.CropGridColor", color)
        fun setCircleDimmedLayer(circle: Boolean) = bundle.putBoolean("$PREFIX.CircleDimmedLayer", circle)
    }

    companion object {
        const val RESULT_ERROR = 96
        private const val PREFIX = "com.yalantis.ucrop"
        const val EXTRA_INPUT_URI = "$PREFIX.InputUri"
        const val EXTRA_OUTPUT_URI = "$PREFIX.OutputUri"
        const val EXTRA_OUTPUT_IMAGE_WIDTH = "$PREFIX.ImageWidth"
        const val EXTRA_OUTPUT_IMAGE_HEIGHT = "$PREFIX.ImageHeight"
        const val EXTRA_ERROR = "$PREFIX.Error"
        const val EXTRA_MAX_SIZE_X = "$PREFIX.MaxSizeX"
        const val EXTRA_MAX_SIZE_Y = "$PREFIX.MaxSizeY"
        const val EXTRA_COMPRESSION_QUALITY = "$PREFIX.CompressionQuality"

        fun of(source: Uri, destination: Uri): UCrop = UCrop(source, destination)

        @Suppress("DEPRECATION")
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)

        fun getOutputImageWidth(intent: Intent): Int = intent.getIntExtra(EXTRA_OUTPUT_IMAGE_WIDTH, -1)

        fun getOutputImageHeight(intent: Intent): Int = intent.getIntExtra(EXTRA_OUTPUT_IMAGE_HEIGHT, -1)

        @Suppress("DEPRECATION")
        fun getError(intent: Intent): Throwable? = intent.getSerializableExtra(EXTRA_ERROR) as Throwable?
    }
}
