/*
 * Lets a caller crop an image on Android with the UCrop library, starting either from a given
 * image or from one the user picks in the gallery. selectImageAndCrop resolves the source: it
 * parses a given sourceImage into a Uri, or else opens the gallery and waits for the pick result.
 * It then hands the Uri to startCrop, which builds the UCrop options, launches the crop screen and
 * reads the result in a second activity-result listener. Each outcome calls exactly one of the
 * success or fail callbacks, followed by completeCallback. The Simple and ByJs entry points only
 * build default options or adapt JS callbacks before delegating.
 */
package uts.sdk.modules.luckImageCrop

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import com.yalantis.ucrop.UCrop
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import java.io.File

/**
 * Runs asynchronously when no sourceImage is given: it returns right after launching the gallery,
 * and the callbacks fire later from the activity-result listener.
 */
fun selectImageAndCrop(options: CropOptions, successCallback: (CropResult) -> Unit, failCallback: (String) -> Unit, completeCallback: () -> Unit) {
    // The result listener below matches on this code to recognise the gallery pick among other
    // activity results.
    val REQUEST_CODE = 1001

    val activity = UTSAndroid.getUniActivity()
    // With no Activity, nothing can be launched, so the call fails at once, still followed by
    // completeCallback.
    if (activity == null) {
        failCallback("获取Activity失败")
        completeCallback()
        return
    }

    // 如果提供了 sourceImage，直接使用它进行裁剪
    if (options.sourceImage != null && options.sourceImage!!.length > 0) {
        // A null or empty sourceImage falls through to the gallery path below.
        val sourceImage = options.sourceImage!!
        // 处理图片URI
        var sourceUri: Uri? = null
        if (sourceImage.startsWith("file://")) {
            sourceUri = Uri.parse(sourceImage)
        } else if (sourceImage.startsWith("/")) {
            // 本地文件路径
            val file = File(sourceImage)
            sourceUri = Uri.fromFile(file)
        } else {
            sourceUri = Uri.parse(sourceImage)
        }

        if (sourceUri != null) {
            // 开始裁剪
            startCrop(activity, sourceUri, options, successCallback, failCallback, completeCallback)
        } else {
            failCallback("图片路径无效")
            completeCallback()
        }
        return
    }

    // 没有提供 sourceImage，打开相册选择图片
    val intent = Intent(Intent.ACTION_PICK)
    // Restricts the picker to image MIME types.
    intent.type = "image/*"

    activity.startActivityForResult(intent, REQUEST_CODE)

    // Registered after the picker is launched; the listener receives every activity result and
    // filters by request code.
    UTSAndroid.onAppActivityResult(fun (requestCode: Number, resultCode: Number, data: Intent?) {
        // Results with other request codes are ignored, and the listener stays registered for the
        // next one.
        if (numberEquals(requestCode, REQUEST_CODE)) {
            // Stops listening before handling, so one pick leads to one handling.
            UTSAndroid.offAppActivityResult()
            // Any non-OK result code, or a missing Intent, is reported as a cancel.
            if (numberEquals(resultCode, Activity.RESULT_OK) && data != null) {
                val sourceUri = data.getData()
                if (sourceUri != null) {
                    // 开始裁剪
                    startCrop(activity, sourceUri, options, successCallback, failCallback, completeCallback)
                } else {
                    failCallback("未选中图片")
                    completeCallback()
                }
            } else {
                failCallback("用户取消选择")
                completeCallback()
            }
        }
    })
}

/**
 * Writes the crop output to a new file in the app cache, configures UCrop from the options,
 * launches it and reports through the given callbacks.
 */
fun startCrop(activity: Activity, sourceUri: Uri, options: CropOptions, successCallback: (CropResult) -> Unit, failCallback: (String) -> Unit, completeCallback: () -> Unit) {
    val CROP_REQUEST_CODE = 1002

    // 使用 getAppCachePath() 获取应用缓存目录
    val cachePath = UTSAndroid.getAppCachePath()
    // The millisecond timestamp keeps names distinct across calls, e.g. crop_<millis>.jpg.
    val fileName = "crop_${System.currentTimeMillis()}.jpg"
    val cropFile = File(cachePath, fileName)

    // 确保目录存在
    val parentDir = cropFile.parentFile
    if (parentDir != null && !parentDir.exists()) {
        // Creates the cache directory if it is missing, so the output file can be created inside
        // it.
        parentDir.mkdirs()
    }
    try {
        // Failure is only logged and the crop still proceeds; cropFile.exists() is checked again
        // when the result comes back.
        cropFile.createNewFile()
    } catch (e: Throwable) {
        console.log("创建文件失败: $e")
    }


    var destinationUri = Uri.fromFile(cropFile)

    // 尝试使用 FileProvider
    val fileProviderUri = UTSAndroid.getFileProviderUri(cropFile)
    if (fileProviderUri != null) {
        destinationUri = fileProviderUri
        console.log("使用 FileProvider URI: $destinationUri")
    } else {
        // 使用标准 file URI
        console.log("FileProvider 不可用，使用 file URI: $destinationUri")
    }

    // 配置 UCrop
    val uCrop = UCrop.of(sourceUri, destinationUri)

    // 设置最大输出尺寸
    uCrop.withMaxResultSize(
        (options.maxWidth ?: 1080).toInt(),
        (options.maxHeight ?: 1920).toInt()
    )

    // 配置 UCrop 选项
    val cropOptions = UCrop.Options()
    // Unset options default to a shown frame and grid, free-style cropping, visible bottom
    // controls and quality 90.
    cropOptions.setShowCropFrame(options.showCropFrame ?: true)
    cropOptions.setShowCropGrid(options.showCropGrid ?: true)
    cropOptions.setFreeStyleCropEnabled(options.freeStyleCropEnabled ?: true)
    cropOptions.setHideBottomControls(options.hideBottomControls ?: false)
    cropOptions.setCompressionQuality((options.compressionQuality ?: 90).toInt())

    // 设置颜色
    try {
        if (options.toolbarColor != null) {
            // Color.parseColor throws IllegalArgumentException for strings it cannot parse, such as
            // unknown names or malformed hex; the call then fails and completes.
            cropOptions.setToolbarColor(Color.parseColor(options.toolbarColor))
        }
        // The colours are parsed in order. A bad value in a later one aborts the crop even though
        // earlier colours were already set.
        if (options.statusBarColor != null) {
            cropOptions.setStatusBarColor(Color.parseColor(options.statusBarColor))
        }
        if (options.cropFrameColor != null) {
            cropOptions.setCropFrameColor(Color.parseColor(options.cropFrameColor))
        }
        if (options.cropGridColor != null) {
            cropOptions.setCropGridColor(Color.parseColor(options.cropGridColor))
        }
    } catch (e: IllegalArgumentException) {
        failCallback("颜色格式错误: ${e.message}")
        completeCallback()
        return
    }

    // 设置圆形遮罩
    if (options.circleDimmedLayer == true) {
        cropOptions.setCircleDimmedLayer(true)
    }

    uCrop.withOptions(cropOptions)

    // 启动裁剪
    console.log("准备启动 UCrop，源Uri: $sourceUri")
    console.log("目标Uri: $destinationUri")

    // Uses its own request code, so the gallery code 1001 and this code 1002 do not collide.
    uCrop.start(activity, CROP_REQUEST_CODE)



    // As with the picker, the listener is attached after launch and ignores results for other
    // request codes.
    UTSAndroid.onAppActivityResult(fun(requestCode: Number, resultCode: Number, data: Intent?) {
        if (numberEquals(requestCode, CROP_REQUEST_CODE)) {
            UTSAndroid.offAppActivityResult()

            // A successful result with no output Uri in the Intent goes to the "result failed"
            // branch below.
            if (numberEquals(resultCode, Activity.RESULT_OK) && data != null) {
                // 使用 UCrop 的静态方法获取结果
                val resultData = getCropResultData(data)
                console.log("getCropResultData 结果: ${resultData}")
                if (resultData != null) {
                    // 详细记录UCrop返回的URI信息
                    val resultUri = resultData.uri
                    console.log("UCrop返回的URI: ${resultUri}")
                    console.log("URI.getPath(): ${resultUri.path}")

                    // 尝试获取UCrop对应路径的文件信息
                    val ucropPath = resultUri.path
                    var finalFilePath = ""
                    var finalFileName = ""
                    var finalAbsolutePath = ""

                    // The output path is chosen in three steps: UCrop's returned path if that file
                    // exists, then the cache file created above if it exists, then UCrop's path
                    // even without a file.
                    if (ucropPath != null) {
                        val ucropFile = File(ucropPath)
                        console.log("UCrop路径文件是否存在: ${ucropFile.exists()}")
                        if (ucropFile.exists()) {
                            finalAbsolutePath = ucropFile.absolutePath
                            finalFileName = ucropFile.name
                            finalFilePath = ucropPath
                        }
                    }

                    // 如果没找到，尝试使用outputFile
                    if (finalFilePath == "") {
                        console.log("尝试使用 outputFile")
                        console.log("outputFile是否存在: ${cropFile.exists()}")
                        if (cropFile.exists()) {
                            finalAbsolutePath = cropFile.absolutePath
                            finalFileName = cropFile.name
                            finalFilePath = finalAbsolutePath
                        }
                    }

                    // 如果还是没找到，尝试使用URI.getPath()
                    if (finalFilePath == "" && ucropPath != null) {
                        val fallbackFile = File(ucropPath)
                        finalAbsolutePath = ucropPath
                        finalFileName = fallbackFile.name
                        finalFilePath = finalAbsolutePath
                    }

                    console.log("最终路径: ${finalFilePath}")

                    // If every lookup fails, path, name and absolutePath are all empty strings
                    // while width and height still come from UCrop.
                    val result = CropResult(
                        path = finalFilePath,
                        name = finalFileName,
                        width = resultData.width,
                        height = resultData.height,
                        absolutePath = finalAbsolutePath
                    )
                    // completeCallback always follows success or fail, so callers can do their
                    // cleanup in one place.
                    successCallback(result)
                    completeCallback()
                } else {
                    failCallback("获取裁剪结果失败")
                    completeCallback()
                }
            } else if (numberEquals(resultCode, UCrop.RESULT_ERROR)) {
                // 使用 UCrop 的静态方法获取错误
                console.log("进入 UCrop.RESULT_ERROR 分支")
                // The error text comes from UCrop's stored Throwable; if none is found, a fixed
                // default message is used.
                val cropError = getCropError(data!!)
                val errorMsg = cropError?.message ?: "裁剪失败"
                console.log("裁剪错误信息: $errorMsg")
                failCallback(errorMsg)
                completeCallback()
            } else {
                // Any other result code, such as a cancel from the crop screen, is reported as a
                // user cancel.
                console.log("裁剪结果码: ${resultCode.toString(10)}")
                failCallback("用户取消裁剪")
                completeCallback()
            }
        }
    })
}

// 获取裁剪结果
fun getCropResultData(data: Intent): CropResultData? {
    // Returns null when UCrop stored no output Uri; the width and height are read from the same
    // Intent extras.
    val uri = UCrop.getOutput(data)
    if (uri != null) {
        return CropResultData(
            uri = uri,
            width = UCrop.getOutputImageWidth(data),
            height = UCrop.getOutputImageHeight(data)
        )
    }
    return null
}

// 获取错误信息
fun getCropError(data: Intent): CropError? {
    val error = UCrop.getError(data)
    if (error != null) {
        // toString() of a Throwable includes its class name in front of the message.
        return CropError(message = error.toString())
    }
    return null
}

/**
 * 简化版调用方法，用于前端直接调用
 */
fun selectImageAndCropSimple(successCallback: (CropResult) -> Unit, failCallback: (String) -> Unit, completeCallback: () -> Unit) {
    // 默认配置
    val options = CropOptions(
        showCropFrame = true,
        showCropGrid = true,
        freeStyleCropEnabled = true,
        hideBottomControls = false,
        maxWidth = 1080,
        maxHeight = 1920,
        compressionQuality = 90
    )
    // No sourceImage and no colours are set, so this path always opens the gallery and keeps
    // UCrop's default colours.
    selectImageAndCrop(options, successCallback, failCallback, completeCallback)
}

/**
 * 前端调用入口 - JS端专用
 */
fun selectImageAndCropByJs(options: CropOptionsJSONObject, successCallback: UTSCallback, failCallback: UTSCallback, completeCallback: UTSCallback) {
    // 转换选项
    val cropOptions = CropOptions(
        sourceImage = options.sourceImage,
        showCropFrame = options.showCropFrame,
        showCropGrid = options.showCropGrid,
        freeStyleCropEnabled = options.freeStyleCropEnabled,
        hideBottomControls = options.hideBottomControls,
        maxWidth = options.maxWidth,
        maxHeight = options.maxHeight,
        compressionQuality = options.compressionQuality,
        toolbarColor = options.toolbarColor,
        statusBarColor = options.statusBarColor,
        cropFrameColor = options.cropFrameColor,
        cropGridColor = options.cropGridColor,
        circleDimmedLayer = options.circleDimmedLayer
    )

    // 转换回调函数 - 使用 (CropResult) -> Unit 类型
    val onSuccess: (CropResult) -> Unit = if (successCallback.fnJS != null) {
        // A cached fnJS function is reused. Otherwise, a lambda forwarding to invoke is stored in
        // fnJS first, so later calls with the same UTSCallback reuse it.
        successCallback.fnJS as (CropResult) -> Unit
    } else {
        successCallback.fnJS = { result: CropResult -> successCallback.invoke(result) }
        successCallback.fnJS as (CropResult) -> Unit
    }

    // 失败回调 - 使用 (String) -> Unit 类型
    val onFail: (String) -> Unit = if (failCallback.fnJS != null) {
        // Same caching pattern for the fail callback, which takes the error message.
        failCallback.fnJS as (String) -> Unit
    } else {
        failCallback.fnJS = { errMsg: String -> failCallback.invoke(errMsg) }
        failCallback.fnJS as (String) -> Unit
    }

    // 完成回调 - 使用 () -> Unit 类型
    val onComplete: () -> Unit = if (completeCallback.fnJS != null) {
        // Same caching pattern for the no-argument complete callback.
        completeCallback.fnJS as () -> Unit
    } else {
        completeCallback.fnJS = {
            completeCallback.invoke()
        }
        completeCallback.fnJS as () -> Unit
    }

    // 调用实际方法
    selectImageAndCrop(cropOptions, onSuccess, onFail, onComplete)
}

/**
 * 简化版前端调用入口
 */
fun selectImageAndCropSimpleByJs(successCallback: UTSCallback, failCallback: UTSCallback, completeCallback: UTSCallback) {
    // 转换回调函数 - 使用 (CropResult) -> Unit 类型
    val onSuccess: (CropResult) -> Unit = if (successCallback.fnJS != null) {
        // Same adapting as in selectImageAndCropByJs, but the result goes to the default-options
        // entry point.
        successCallback.fnJS as (CropResult) -> Unit
    } else {
        successCallback.fnJS = { result: CropResult -> successCallback.invoke(result) }
        successCallback.fnJS as (CropResult) -> Unit
    }

    // 失败回调 - 使用 (String) -> Unit 类型
    val onFail: (String) -> Unit = if (failCallback.fnJS != null) {
        // Fail callback adapted with the same fnJS caching.
        failCallback.fnJS as (String) -> Unit
    } else {
        failCallback.fnJS = { errMsg: String -> failCallback.invoke(errMsg) }
        failCallback.fnJS as (String) -> Unit
    }

    // 完成回调 - 使用 () -> Unit 类型
    val onComplete: () -> Unit = if (completeCallback.fnJS != null) {
        // Complete callback adapted with the same fnJS caching.
        completeCallback.fnJS as () -> Unit
    } else {
        completeCallback.fnJS = {
            completeCallback.invoke()
        }
        completeCallback.fnJS as () -> Unit
    }

    // 调用实际方法
    selectImageAndCropSimple(onSuccess, onFail, onComplete)
}
