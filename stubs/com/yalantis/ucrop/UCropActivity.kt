/*
 * Stand-in for uCrop's crop screen: with no one to drag a frame, it crops to the whole picture. It
 * reads the source, scales it down to fit the max result size, writes a JPEG at the compression
 * quality to the destination and answers with the output and its size, or RESULT_ERROR with the error.
 */
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.IOException
import kotlin.math.min
import kotlin.math.roundToInt

class UCropActivity : Activity() {
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val source = intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI)!!
            val destination = intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
            val picture = contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
                ?: throw IOException("Can't decode $source")
            val maxWidth = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, picture.width)
            val maxHeight = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, picture.height)
            val scale = min(1f, min(maxWidth.toFloat() / picture.width, maxHeight.toFloat() / picture.height))
            val cropped = if (scale < 1f) Bitmap.createScaledBitmap(picture,
                (picture.width * scale).roundToInt().coerceAtLeast(1),
                (picture.height * scale).roundToInt().coerceAtLeast(1), true) else picture
            val quality = intent.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90)
            contentResolver.openOutputStream(destination)!!.use { cropped.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            setResult(RESULT_OK, Intent()
                .putExtra(UCrop.EXTRA_OUTPUT_URI, destination)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, cropped.width)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, cropped.height))
        } catch (e: Exception) {
            setResult(UCrop.RESULT_ERROR, Intent().putExtra(UCrop.EXTRA_ERROR, e))
        }
        // Finishes inside onCreate, so the result is set as soon as setup() returns. The real
        // uCrop screen waits for the user to confirm.
        finish()
    }
}
