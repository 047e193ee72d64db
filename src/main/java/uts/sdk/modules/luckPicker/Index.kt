/*
 * Lets a caller pick images or videos from an installed gallery app, a generic picker or the
 * camera, then copies, measures and optionally compresses each item and reports the outcome
 * through the options' success, fail and complete callbacks. customChooseMedia chooses one of
 * three intent builders, stores the options in callbackMap, sets the isSelecting guard, starts the
 * activity and registers a one-shot activity-result listener. Camera captures are found again
 * through the global cameraOutputPath, which buildCameraIntent sets and the result handler clears.
 * Picker results go through processMediaResult, which calls the copy, size, dimension and path
 * helpers. Failures use the codes in CustomChooseMediaErrors: -1 cancel, -2 failed pick, -3 no
 * file info and -4 no app, while customChooseMediaByJs wraps JS-style options into the same flow.
 */
package uts.sdk.modules.luckPicker

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns

import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.times
import io.dcloud.uts.toString
import io.dcloud.uts.utsArrayOf

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

// 全局变量
val UniErrorSubject: String = "luck-picker"

// 相机拍摄临时保存路径（仅支持单次调用，多次调用会覆盖）
var cameraOutputPath: String? = null

// 防重复调用标志
var isSelecting: Boolean = false

// 定义错误码
val CustomChooseMediaErrors: Map<Number, String> = Map(utsArrayOf(
	utsArrayOf(-1, "用户取消操作"),
	utsArrayOf(-2, "选择文件失败"),
	utsArrayOf(-3, "获取文件信息失败"),
	utsArrayOf(-4, "未安装相册应用")
))

// 支持相册的包名列表（按优先级排序）
val galleryPackages: UTSArray<String> = utsArrayOf(
	"com.miui.gallery",           // 小米相册
    "com.hihonor.photos",         // 荣耀相册
    "com.hihonor.gallery",        // 荣耀相册
    "com.huawei.photos",          // 华为相册
	"com.oplus.gallery",          // OPPO新相册
	"com.oppo.gallery3d",         // OPPO相册
	"com.coloros.gallery3d",      // ColorOS相册
	"com.samsung.android.gallery", // 三星相册
    "com.sec.android.gallery3d",   // 三星旧版相册
	"com.vivo.gallery",           // vivo相册
    "com.google.android.apps.photos", // Google相册
    "com.android.gallery3d"       // 默认相册
)

// Activity结果请求码
val REQUEST_CODE_MEDIA: Int = 1001

// 存储回调函数映射
val callbackMap: Map<Number, CustomChooseMediaOptions> = Map()

/**
 * 自定义媒体选择器
 */
val customChooseMedia: (options: CustomChooseMediaOptions) -> Unit = fun(options: CustomChooseMediaOptions) {
    // 防止重复调用
    if (isSelecting) {
        // A second call while isSelecting is true returns here without invoking any callback, so
        // that caller never receives success, fail or complete.
        console.log("正在选择中，跳过本次调用")
        return
    }

    // A null or non-Activity value from the host makes this Kotlin cast throw before any state is
    // touched.
    val context = UTSAndroid.getUniActivity() as Activity
	 // 参数默认值
    val count: Number = options.count ?: 1
    // Each missing option falls back to a default: count 1, both media types, both sources, back
    // camera, both size types, copying on, and a 30 second video limit.
    val mediaType: UTSArray<String> = options.mediaType ?: utsArrayOf("image", "video")
    val sourceType: UTSArray<String> = options.sourceType ?: utsArrayOf("album", "camera")
    val camera = options.camera ?: "back"
    val sizeType: UTSArray<String> = options.sizeType ?: utsArrayOf("original", "compressed")
    val copyToSandbox = options.copyToSandbox ?: true
	val maxDuration: Number = options.maxDuration ?: 30
	// Joining gives a string such as "image,video", which the builders and the result handler test
	// with indexOf substring checks rather than array lookups.
	val mediaTypeStr = mediaType.join(",")
    var isCameraIntent = false
    val intent: Intent

    // 判断是否选择相机
    if (sourceType.indexOf("camera") >= 0 && numberEquals(sourceType.length, 1)) {
        // The camera is used only when sourceType is exactly ["camera"]; ["album","camera"] or
        // ["camera","album"] go to a picker instead.
        isCameraIntent = true
        // buildCameraIntent also sets the global cameraOutputPath as a side effect, and the result
        // handler reads it back to find the captured file.
        intent = buildCameraIntent(context, mediaTypeStr, camera == "front", maxDuration)
		console.log("Camera intent created, mediaType: " + mediaTypeStr)
    } else {
        // 非相机拍摄，调用相册或文件选择器
        val installedPackage = getInstalledGalleryPackage(context)
        // A non-null package means one of galleryPackages is installed; null selects the generic
        // ACTION_PICK intent from buildFallbackIntent.
        if (installedPackage != null) {
			console.log("厂商intent")
            intent = buildGalleryIntent(installedPackage, mediaTypeStr, count)
        } else {
			console.log("兜底 intent")
            intent = buildFallbackIntent(mediaTypeStr, count)
        }
    }

    // 注册回调
    console.log("Starting activity for result, requestCode: " + REQUEST_CODE_MEDIA)
    // The key is the fixed request code, so each call replaces the previous options; the
    // launch-failure path and the result handler delete the entry again.
    callbackMap.set(REQUEST_CODE_MEDIA, options)

    // 清除之前的结果监听器
    UTSAndroid.offAppActivityResult()
	// The guard is cleared by whichever comes first: this 2000 ms timer, a launch failure, or the
	// result listener, so it blocks repeat calls only until one of these happens.
	isSelecting = true
	val timeoutId: Number = setTimeout({
		console.log("选择器超时，重置状态")
		isSelecting = false
	}, 2000)

    // 启动Activity
    try {
        // Only ActivityNotFoundException is caught here; any other exception propagates with
        // isSelecting still true until the timer clears it.
        context.startActivityForResult(intent, REQUEST_CODE_MEDIA)
    } catch (e: ActivityNotFoundException) {
        // No app takes the intent: -4, with the guard reset for the next call.
        clearTimeout(timeoutId)
        isSelecting = false
        callbackMap.delete(REQUEST_CODE_MEDIA)
        val failRet = CustomChooseMediaFailImpl(-4)
        options.fail?.invoke(failRet)
        options.complete?.invoke(failRet)
        return
    }
	// 监听返回结果
	UTSAndroid.onAppActivityResult { requestCode, resultCode, data ->
		console.log("onAppActivityResult, requestCode: " + requestCode.toString(10) + ", resultCode: " + resultCode.toString(10) + "REQUEST_CODE_MEDIA :" + REQUEST_CODE_MEDIA.toString(10))
		// Every activity result reaches this listener, so the timer, guard and listener are reset
		// before the request code is checked; a result with another code invokes no callback at
		// all.
		clearTimeout(timeoutId)
		isSelecting = false // 重置标志
		// Removing the listener here makes each launch handled at most once.
		UTSAndroid.offAppActivityResult() // 先清除监听
		if (requestCode == REQUEST_CODE_MEDIA) {
			callbackMap.delete(REQUEST_CODE_MEDIA)

			if (resultCode == Activity.RESULT_OK) {
				console.log("RESULT_OK")
				// 检查是否是相机拍摄
				val filePath = cameraOutputPath
				// Both conditions are needed; a camera result with a null path falls through to
				// the data-intent handling below.
				if (isCameraIntent && filePath != null) {
					console.log("Camera capture completed, processing: " + filePath)
					// This matches buildCameraIntent's isVideo test, so an intent built for video
					// capture is read back as a video here.
					if (mediaTypeStr.indexOf("video") >= 0) {
						// A recorded video is read as a picked one: copied, with its size, duration and dimensions.
						val videoUri = if (filePath.indexOf("content://") >= 0) Uri.parse(filePath) else Uri.fromFile(File(filePath))
						val video = processMediaResult(context, videoUri, "video", sizeType, copyToSandbox)
						if (video != null) {
							// The compressed list holds the same video object when "compressed"
							// was requested and is empty otherwise.
							val result = CustomChooseMediaResult(utsArrayOf(video), "video", if (sizeType.indexOf("compressed") >= 0) utsArrayOf(video) else UTSArray())
							options.success?.invoke(result)
							options.complete?.invoke(result)
						} else {
							val failRet = CustomChooseMediaFailImpl(-2)
							options.fail?.invoke(failRet)
							options.complete?.invoke(failRet)
						}
						cameraOutputPath = null
						return@onAppActivityResult
					}

					// From here on the capture is handled as an image; width, height and size stay
					// 0 wherever a step cannot read them.
					val isContentUri = filePath.indexOf("content://") >= 0
					var realPath: String? = null
					var uri: Uri? = null
					var fileSize: Number = 0
					var imageWidth: Number = 0
					var imageHeight: Number = 0

					// 处理文件路径
					if (isContentUri) {
						// content URI
						uri = Uri.parse(filePath)

						// 获取图片尺寸
						val sizeInfo = getImageSizeFromUri(context, uri!!)
						// getImageSizeFromUri returns a width/height map on failure too, so these
						// casts do not fail on an unreadable image.
						imageWidth = sizeInfo.get("width") as Number
						imageHeight = sizeInfo.get("height") as Number

						// 拷贝文件到临时目录
						realPath = copyImageToTempFile(context, uri!!, false)
						// copyImageToTempFile with isCompressed false streams the bytes unchanged
						// into a cache file, and the size is taken from that copy.
						if (realPath != null) {
							fileSize = File(realPath).length()
						}
					} else {
						// 传统文件路径
						val file = File(filePath)
						// A missing file leaves realPath null, which ends in fail code -2.
						if (file.exists()) {
							fileSize = file.length()

							// 获取图片尺寸
							val sizeInfo = getImageSize(filePath)
							imageWidth = sizeInfo.get("width") as Number
							imageHeight = sizeInfo.get("height") as Number
							realPath = filePath
						}
					}

					// realPath is the readable local copy or file; without it no result can be
					// built.
					if (realPath != null) {
						// 处理压缩
						var compressedPath: String? = null
						if (sizeType.indexOf("compressed") >= 0) {
							// compressImage scales to a 1080 short side and writes JPEG at quality
							// 80; it returns null on failure, which leaves the file without
							// compressedFilePath and the compressed list empty.
							compressedPath = compressImage(context, realPath)
						}
						// For a content URI a filesystem path is resolved where possible;
						// otherwise the raw cameraOutputPath string stands in as realPath.
						val sourcePath = (if (isContentUri && uri != null) getRealPathFromUri(context, uri) else null) ?: filePath

						// 构建文件对象
						val file = CustomChooseMediaFile(
							realPath,           // path
							fileSize,           // size
							0,                  // duration
							imageHeight,        // height
							imageWidth,         // width
							"",                 // thumbTempFilePath
							"image",            // fileType
							filePath,           // uri
							sourcePath          // realPath
						)
						if (compressedPath != null) {
							file.compressedFilePath = compressedPath
						}

						val tempFiles: UTSArray<CustomChooseMediaFile> = utsArrayOf(file)
						val compressedFiles = UTSArray<CustomChooseMediaFile>()

						// 压缩文件放入compressedFiles
						if (sizeType.indexOf("compressed") >= 0 && compressedPath != null) {
							// The compressed entry is measured from the new file, so its width,
							// height and size describe the scaled JPEG rather than the capture.
							val compressedSizeInfo = getImageSize(compressedPath)
							val compressedWidth = compressedSizeInfo.get("width") as Number
							val compressedHeight = compressedSizeInfo.get("height") as Number
							val compressedFileSize = getFileSizeFromPath(compressedPath)

							val compressedFile = CustomChooseMediaFile(
								compressedPath,         // path
								compressedFileSize,     // size
								0,                      // duration
								compressedHeight,       // height
								compressedWidth,        // width
								"",                     // thumbTempFilePath
								"image",                // fileType
								filePath,               // uri
								sourcePath              // realPath
							)
							compressedFiles.push(compressedFile)
						}

						// Every camera image result has the type "image" and exactly one item in
						// tempFiles.
						val result = CustomChooseMediaResult(tempFiles, "image", compressedFiles)
						options.success?.invoke(result)
						options.complete?.invoke(result)
					} else {
						console.error("Failed to process camera capture file")
						val failRet = CustomChooseMediaFailImpl(-2)
						options.fail?.invoke(failRet)
						options.complete?.invoke(failRet)
					}

					// 清除路径
					cameraOutputPath = null
					// The global path was cleared just above, so a later result cannot reuse this
					// capture.
					return@onAppActivityResult
				}

				// 处理系统选择的结果
				if (data != null) {
					// Multi-select returns clipData, while a single pick may set only data.data;
					// clipData with zero items falls to the single-file branch.
					val clipData: ClipData? = data.clipData // 多选
					val tempFiles = UTSArray<CustomChooseMediaFile>()
					val compressedFiles = UTSArray<CustomChooseMediaFile>()

					var mediaTypeResult = "mix"
					if (clipData != null && clipData.itemCount > 0) {
						val itemCount = clipData.itemCount
						// limit caps how many items are read, e.g. 5 returned items with count 3
						// reads items 0, 1 and 2 only.
						val limit: Int = if (itemCount > count) count.toInt() else itemCount

						for (i in 0 until limit) {
							val item = clipData.getItemAt(i)
								val itemUri = item.uri
								if (itemUri != null) {
									// A URI whose MIME type cannot be resolved is treated as an
									// image.
									val mimeType = context.contentResolver.getType(itemUri) ?: "image/*"
									// Items that fail to process are skipped silently; only an
									// empty list at the end turns into an error.
									val processedFile = processMediaResult(context, itemUri, getMediaTypeFromMimeType(mimeType), sizeType, copyToSandbox)
									if (processedFile != null) {
										tempFiles.push(processedFile)
										// mediaTypeResult takes the type of the first item that
										// processed, so a selection of an image then a video
										// reports "image".
										if (mediaTypeResult == "mix") {
											mediaTypeResult = getMediaTypeFromMimeType(mimeType)
										}
									}
								}
						}
					} else {
						// 单文件
						val selectedUri: Uri? = data.data
						if (selectedUri != null) {
							val mimeType = context.contentResolver.getType(selectedUri) ?: "image/*"
							val processedFile = processMediaResult(context, selectedUri, getMediaTypeFromMimeType(mimeType), sizeType, copyToSandbox)
							if (processedFile != null) {
								tempFiles.push(processedFile)
								mediaTypeResult = getMediaTypeFromMimeType(mimeType)
							}
						}
					}
					// An empty tempFiles means every item failed or no URI came back, and leads to
					// fail code -3.
					if (tempFiles.length > 0) {
						// 如果超过数量限制，截取前count个
						if (tempFiles.length > count) {
							// splice(count) removes every item from index count onward, e.g. 4
							// items with count 3 keeps items 0 to 2.
							tempFiles.splice(count)
						}

						// 如果需要压缩，先收集压缩文件到compressedFiles
						if (sizeType.indexOf("compressed") >= 0) {
							// Image entries come only from compressedFilePath, which
							// processMediaResult sets only when copying to the sandbox with both
							// size types; other images are left out, and videos are added
							// unchanged.
							for (i in 0 until tempFiles.size) {
								val file = tempFiles[i]
								if (file.fileType == "image") {
									if (file.compressedFilePath != null) {
										val compressedPath = file.compressedFilePath!!
										// 获取压缩后文件信息
										val sizeInfo = getImageSize(compressedPath)
										val compressedFileSize = getFileSizeFromPath(compressedPath)
										val compressedWidth = sizeInfo.get("width") as Number
										val compressedHeight = sizeInfo.get("height") as Number
										val compressedUri = file.uri ?: ""
										val compressedRealPath = file.realPath
										val compressedFile = CustomChooseMediaFile(
											compressedPath,         // path
											compressedFileSize,     // size
											0,                      // duration
											compressedHeight,       // height
											compressedWidth,        // width
											"",                     // thumbTempFilePath
											"image",                // fileType
											compressedUri,          // uri
											compressedRealPath      // realPath
										)
										compressedFiles.push(compressedFile)
									}
								} else if (file.fileType == "video") {
									compressedFiles.push(file)
								}
							}
						}
						val result = CustomChooseMediaResult(
							tempFiles,
							mediaTypeResult,
							compressedFiles
						)
						options.success?.invoke(result)
						options.complete?.invoke(result)
					} else {
						// Code -3 means a result intent arrived but no item could be read from it.
						val failRet = CustomChooseMediaFailImpl(-3)
						options.fail?.invoke(failRet)
						options.complete?.invoke(failRet)
					}
				} else {
					// No result intent at all: nothing came back either.
					val failRet = CustomChooseMediaFailImpl(-3)
					options.fail?.invoke(failRet)
					options.complete?.invoke(failRet)
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				console.log("用户取消选择")
				// The media entry made for the camera's output stays empty on a cancel, so it goes.
				val cameraPath = cameraOutputPath
				if (isCameraIntent && cameraPath != null && cameraPath.indexOf("content://") >= 0) {
					context.contentResolver.delete(Uri.parse(cameraPath), null, null)
				}
				val failRet = CustomChooseMediaFailImpl(-1)
				options.fail?.invoke(failRet)
				options.complete?.invoke(failRet)
			} else {
				// Any result code other than OK or CANCELED is reported as fail code -2.
				console.log("其他结果码: " + resultCode.toString(10) + ", RESULT_CANCELED=" + Activity.RESULT_CANCELED.toString(10))
				val failRet = CustomChooseMediaFailImpl(-2)
				options.fail?.invoke(failRet)
				options.complete?.invoke(failRet)
			}
		}
	}
}

/**
 * 检查应用是否安装
 */
fun isAppInstalled(pm: PackageManager, packageName: String): Boolean {
	// getPackageInfo throws for a package that is not found, and any exception here counts as not
	// installed.
	try {
		pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
		return true
	} catch (e: Exception) {
		return false
	}
}

/**
 * 获取安装的相册包
 */
fun getInstalledGalleryPackage(context: Context): String? {
	val pm = context.packageManager
	// The order of galleryPackages is the priority, so the first installed entry is returned even
	// if later ones are installed too.
	for (i in 0 until galleryPackages.size) {
		if (isAppInstalled(pm, galleryPackages[i])) {
			return galleryPackages[i]
		}
	}
	return null
}

/**
 * 构建厂商相册隐式Intent
 */
fun buildGalleryIntent(packageName: String, mediaType: String, maxCount: Number): Intent {
	val intent: Intent
	// API 36（Android 16）及以上，直接使用PICK_IMAGES，无需设置包名
	val isAndroid16OrHigher = Build.VERSION.SDK_INT >= 36

    // On SDK 36 and above the system photo picker is used and packageName is ignored; below that
    // the intent is pinned to the chosen gallery package.
    if (isAndroid16OrHigher) {
        // Android 16+ 使用系统的PICK_IMAGES Intent，支持多选
        intent = Intent(MediaStore.ACTION_PICK_IMAGES)
    } else {
        // 低版本使用PICK或其他方式
        intent = Intent(Intent.ACTION_PICK)
        // 设置包名，强制使用厂商相册
        intent.setPackage(packageName)
    }

    // 根据媒体类型设置MIME类型
    if (mediaType.indexOf("video") >= 0 && mediaType.indexOf("image") < 0) {
        intent.setType("video/*")
    } else if (mediaType.indexOf("image") >= 0 && mediaType.indexOf("video") < 0) {
        intent.setType("image/*")
    } else if (!isAndroid16OrHigher) {
        // Both: any type, narrowed to images and videos; the system picker shows both when no type is set.
        intent.setType("*/*")
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
    }


    // 只有多选才添加ALLOW_MULTIPLE
    if (maxCount > 1) {
        // Only counts above 1 enable multi-select; with count 3 the same value 3 is placed in each
        // of the limit extras, which different pickers may read.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
		// 设置多选上限
		intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxCount)
		intent.putExtra("android.intent.extra.MAX_COUNT", maxCount)
		intent.putExtra("android.intent.extra.MAX_BYTES", maxCount)
		intent.putExtra("EXTRA_PICK_IMAGES_MAX", maxCount)
		intent.putExtra("max_select_count", maxCount)
    } else {
        // 强制单选
		// The system picker of Android 16+ takes a maximum only above 1, and picks one without it.
		if (!isAndroid16OrHigher) {
			intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1)
		}
		intent.putExtra("android.intent.extra.MAX_BYTES", 1)
		intent.putExtra("max_select_count", 1)
		// Single selection sets EXTRA_ALLOW_MULTIPLE to false explicitly, so the result arrives
		// through data.data or a one-item clipData.
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
    }



	return intent
}

/**
 * 构建系统/文件选择器Intent
 */
fun buildFallbackIntent(mediaType: String, maxCount: Number): Intent {
	// When both image and video are requested any type is asked for, narrowed to images and videos.
	val intent = Intent(Intent.ACTION_PICK)

	if (mediaType.indexOf("video") >= 0 && mediaType.indexOf("image") < 0) {
		intent.setType("video/*")
	} else if (mediaType.indexOf("image") >= 0 && mediaType.indexOf("video") < 0) {
		intent.setType("image/*")
	} else if (mediaType.indexOf("video") < 0) {
		// Reached when mediaType names neither image nor video, e.g. "audio", and images are then
		// asked for by default.
		intent.setType("image/*")
	} else {
		intent.setType("*/*")
		intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
	}

	// CATEGORY_OPENABLE asks for URIs that can be opened as streams, which the copy and size
	// helpers need for openInputStream.
	intent.addCategory(Intent.CATEGORY_OPENABLE)

	// The multi-select extras mirror buildGalleryIntent, apart from the
	// "android.intent.extra.MAX_COUNT" extra, which is not set here.
	if (maxCount > 1) {
	    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
	    // 设置多选上限
	    intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxCount)
	    intent.putExtra("android.intent.extra.MAX_BYTES", maxCount)
	    intent.putExtra("EXTRA_PICK_IMAGES_MAX", maxCount)
	    intent.putExtra("max_select_count", maxCount)
	} else {
	    // 强制单选
	    intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1)
	    intent.putExtra("android.intent.extra.MAX_BYTES", 1)
	    intent.putExtra("max_select_count", 1)
	    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
	}

	return intent
}

/**
 * 构建相机Intent
 */
fun buildCameraIntent(context: Context, mediaType: String, isFrontCamera: Boolean, maxDuration: Number): Intent {
	val intent: Intent

	// 根据媒体类型选择相机动作
	val isVideo = mediaType.indexOf("video") >= 0
	// Any "video" in mediaType selects video capture, so "image,video" records a video rather than
	// taking a photo.
	if (isVideo) {
		intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
		// 视频最大时长
		if (maxDuration > 0) {
			// EXTRA_DURATION_LIMIT is in seconds; the default 30 stops a recording at 30 s, while
			// 0 or less sets no limit.
			intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration)
		}
	} else {
		intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
	}

	// 使用MediaStore方式创建URI
	val values = ContentValues()
	// The millisecond timestamp makes the display name unique per call, e.g. "camera_<millis>.mp4"
	// for a video capture.
	val timestamp = System.currentTimeMillis()
	// A video capture gets a video entry, an image capture an image entry.
	val extension = if (isVideo) ".mp4" else ".jpg"
	values.put(MediaStore.Images.Media.DISPLAY_NAME, "camera_" + timestamp + extension)
	values.put(MediaStore.Images.Media.MIME_TYPE, if (isVideo) "video/mp4" else "image/jpeg")

	// 尝试插入到MediaStore
	val contentResolver = context.contentResolver
	// A null URI from insert makes the capture go to a file in the app cache instead of a
	// MediaStore entry.
	val uri: Uri? = contentResolver.insert(if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

	if (uri != null) {
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
		cameraOutputPath = uri.toString()
	} else {
		// 回退到内部存储路径
		val cacheDir = UTSAndroid.getAppCachePath() ?: context.cacheDir.absolutePath
		val outputFile = File(cacheDir, "camera_" + System.currentTimeMillis() + extension)
		// The camera is another app: from Android 7 it takes the host's FileProvider URI, not a file URI.
		val outputUri = UTSAndroid.getFileProviderUri(outputFile) ?: Uri.fromFile(outputFile)
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
		// The absolute path is kept instead of the provider URI, so the handler reads the capture
		// as a plain file.
		cameraOutputPath = outputFile.absolutePath
	}

	// 设置相机朝向
	val facingInt = if (isFrontCamera) 1 else 0
	// The value passed is 1 for the front camera and 0 for the back; camera apps that do not read
	// this extra use their own default.
	intent.putExtra("android.intent.extras.CAMERA_FACING", facingInt)


	return intent
}

/**
 * 压缩图片
 */
fun compressImage(context: Context, imagePath: String): String? {
    // Output goes to the host's cache path, or the app cache dir when the host returns none, and
    // the directory is created if it is missing.
    val cacheDir = UTSAndroid.getAppCachePath() ?: context.cacheDir.absolutePath
    val dir = File(cacheDir)
    if (!dir.exists()) {
        dir.mkdirs()
    }

    // Each output gets a new millisecond-stamped name, so repeated compressions do not overwrite
    // each other.
    val compressedFile = File(cacheDir, "camera_compressed_" + System.currentTimeMillis() + ".jpg")

    // 初始化为null
    var inputStream: FileInputStream? = null

    try {
        inputStream = FileInputStream(imagePath)
        // An undecodable file makes decodeStream return null; assigning that to the non-null
        // Bitmap type throws, and the outer catch returns null.
        val originalBitmap: Bitmap = BitmapFactory.decodeStream(inputStream)
        inputStream.close()

        // 将I/O放在内层try-catch中
        try {
            // The scaler returns the very same bitmap when no scaling is needed, hence the
            // identity check before recycling it below.
            val scaledBitmap = scaleBitmapToShortSide1080(originalBitmap)
            val outputStream = FileOutputStream(compressedFile)

            if (scaledBitmap != null) {
                // JPEG at quality 80 is written whatever format the source image had.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                if (scaledBitmap !== originalBitmap) {
                    scaledBitmap.recycle()
                }
            } else {
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
            }

            outputStream.flush()
            outputStream.close()
            originalBitmap.recycle()

            return compressedFile.absolutePath
        } catch (e: Exception) {
			console.error("compressImage error: " + e)
            return null
        }
    } catch (e: Exception) {
        console.error("compressImage error: " + e)
        if (inputStream != null) {
            try { inputStream.close() } catch (e2: Exception) {}
        }
        return null
    }
}

/**
 * 按短边1080等比缩放图片，宽高取偶数
 */
fun scaleBitmapToShortSide1080(originalBitmap: Bitmap): Bitmap? {
    val srcWidth = originalBitmap.width
    val srcHeight = originalBitmap.height

    // Worked example: 4000x3000 gives ratio 1080/3000 = 0.36 and 1440x1080; 1999x1500 gives ratio
    // 0.72, floor 1439 becomes 1438, so 1438x1080.
    val minEdge = if (srcWidth < srcHeight) srcWidth else srcHeight
	 val targetShortEdge = 1080
	 // Images whose short side is at most 1080 are returned as the same object, unscaled, so
	 // callers must compare references before recycling.
	 if (minEdge <= targetShortEdge) {
	        return originalBitmap
	 }
	 // The division is done on Number values so the ratio keeps its fraction instead of truncating
	 // to 0.
	 val ratio = (targetShortEdge as Number) / (minEdge as Number)
	 var scaledWidth = Math.floor(srcWidth * ratio) as Int
	 var scaledHeight = Math.floor(srcHeight * ratio) as Int

	 // Odd sizes are rounded down by one to be even, e.g. 1439 becomes 1438.
	 scaledWidth = if (scaledWidth % 2 == 0) scaledWidth else scaledWidth - 1
	 scaledHeight = if (scaledHeight % 2 == 0) scaledHeight else scaledHeight - 1

    return Bitmap.createScaledBitmap(
        originalBitmap,
        scaledWidth,
        scaledHeight,
        true
    )
}

/**
 * 复制图片到临时文件
 */
fun copyImageToTempFile(context: Context, uri: Uri, isCompressed: Boolean): String? {
    val tempDir = UTSAndroid.getAppCachePath() ?: context.cacheDir.absolutePath
    val dir = File(tempDir)
    if (!dir.exists()) {
        dir.mkdirs()
    }

    // The suffix only changes the file name; both variants end in .jpg whatever the source format,
    // and only the compressed branch actually writes JPEG data.
    val suffix = if (isCompressed) "_compressed" else ""
    val tempFile = File(tempDir, "temp_media_" + System.currentTimeMillis() + suffix + ".jpg")

    // 初始化为null
    var inputStream: InputStream? = null
    var outputStream: FileOutputStream? = null

    try {
        inputStream = context.contentResolver.openInputStream(uri)
        // A null stream from the resolver gives null before any file is created.
        if (inputStream == null) {
            return null
        }

        if (isCompressed) {
            try {
                // An undecodable image yields null here, the non-null assignment throws, and the
                // catch below returns null.
                val bitmap: Bitmap = BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                // Nulling the stream after closing keeps the catch from closing it a second time.
                inputStream = null

                val scaledBitmap = scaleBitmapToShortSide1080(bitmap)
                outputStream = FileOutputStream(tempFile)

                if (scaledBitmap != null) {
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                    if (scaledBitmap !== bitmap) {
                        scaledBitmap.recycle()
                    }
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                }

                outputStream.flush()
                outputStream.close()
                bitmap.recycle()

                return tempFile.absolutePath
            } catch (e: Exception) {
				console.error("Compression error: " + e)
                if (inputStream != null) {
                    try { inputStream.close() } catch (e2: Exception) {}
                }
                return null
            }
        } else {
            outputStream = FileOutputStream(tempFile)
            val buffer = ByteArray(8192)
            var length: Int

            var hasMoreData = true
            // The loop stops when read returns 0 or -1, and the bytes are copied unchanged in
            // chunks of 8192.
            while (hasMoreData) {
                length = inputStream.read(buffer)
                if (length > 0) {
                    outputStream.write(buffer, 0, length)
                } else {
                    hasMoreData = false
                }
            }

            outputStream.flush()

            val result = tempFile.absolutePath

            try { inputStream.close() } catch (e2: Exception) {}
            try { outputStream.close() } catch (e2: Exception) {}

            return result
        }
    } catch (e: Exception) {
		console.error("copyImageToTempFile error: " + e)
        if (inputStream != null) {
            try { inputStream.close() } catch (e2: Exception) {}
        }
        if (outputStream != null) {
            try { outputStream.close() } catch (e2: Exception) {}
        }
        return null
    }
}
/**
 * 复制视频到临时文件
 */
fun copyVideoToTempFile(context: Context, uri: Uri): String? {
	val tempDir = UTSAndroid.getAppCachePath() ?: context.cacheDir.absolutePath
	val dir = File(tempDir)
	if (!dir.exists()) dir.mkdirs()

	// Every copy is named .mp4 whatever the container of the source video.
	val tempFile = File(tempDir, "temp_video_" + System.currentTimeMillis() + ".mp4")

    // 初始化为null
    var inputStream: InputStream? = null
    var outputStream: FileOutputStream? = null

    try {
        inputStream = context.contentResolver.openInputStream(uri)
        if (inputStream == null) {
            return null
        }

        outputStream = FileOutputStream(tempFile)
        val buffer = ByteArray(8192)
        var length: Int

        var hasMoreData = true
        // This is the same chunked copy as the uncompressed image branch, ending when read returns
        // 0 or -1.
        while (hasMoreData) {
            length = inputStream.read(buffer)
            if (length > 0) {
                outputStream.write(buffer, 0, length)
            } else {
                hasMoreData = false
            }
        }

        outputStream.flush()

        val result = tempFile.absolutePath

        try { inputStream.close() } catch (e2: Exception) {}
        try { outputStream.close() } catch (e2: Exception) {}
        return result
    } catch (e: Exception) {
        console.error("copyVideoToTempFile error: " + e)
        if (inputStream != null) {
            try { inputStream.close() } catch (e2: Exception) {}
        }
        if (outputStream != null) {
            try { outputStream.close() } catch (e2: Exception) {}
        }
        return null
    }
}

/**
 * 从 Uri 获取视频信息
 */
fun getVideoInfoFromUri(context: Context, uri: Uri): Map<String, Number> {
	// Each value stays 0 when the metadata cannot be read, so callers always get all three keys.
	var duration: Number = 0
	var width: Number = 0
	var height: Number = 0

	val retriever = MediaMetadataRetriever()

	try {
		retriever.setDataSource(context, uri)
		val result = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
		if (result != null) {
			// The metadata duration is in milliseconds and is floored to whole seconds, e.g. 12500
			// becomes 12.
			duration = Math.floor(parseInt(result) / 1000)
		}

		val widthResult = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
		val heightResult = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
		if (widthResult != null) width = parseInt(widthResult)
		if (heightResult != null) height = parseInt(heightResult)
	} catch (e: Exception) {
		console.error("getVideoInfoFromUri error: " + e)
	} finally {
		try {
			// release runs in finally so the retriever is freed on success and on failure alike.
			retriever.release()
		} catch (e: Exception) {}
	}

	return Map(utsArrayOf(
		utsArrayOf("duration", duration),
		utsArrayOf("width", width),
		utsArrayOf("height", height)
	))
}

/**
 * 获取图片尺寸
 */
fun getImageSize(filePath: String): Map<String, Any> {
	// inJustDecodeBounds reads only the header; when decoding fails, outWidth and outHeight are -1
	// rather than 0.
	try {
		val options = BitmapFactory.Options()
		options.inJustDecodeBounds = true
		BitmapFactory.decodeFile(filePath, options)
		return Map(utsArrayOf(
			utsArrayOf("width", options.outWidth),
			utsArrayOf("height", options.outHeight)
			))
	} catch (e: Exception) {
		return Map(utsArrayOf(utsArrayOf("width", 0), utsArrayOf("height", 0)))
	}
}

/**
 * 获取图片尺寸
 */
fun getImageSizeFromUri(context: Context, uri: Uri): Map<String, Any> {
	// Only the header is read, as in getImageSize; a null stream or an exception both give 0x0.
	try {
		val contentResolver = context.contentResolver
		val inputStream = contentResolver.openInputStream(uri)
		if (inputStream == null) {
			return Map(utsArrayOf(utsArrayOf("width", 0), utsArrayOf("height", 0)))
		}
		val options = BitmapFactory.Options()
		options.inJustDecodeBounds = true
		BitmapFactory.decodeStream(inputStream, null, options)
		inputStream.close()
		return Map(utsArrayOf(
			utsArrayOf("width", options.outWidth),
			utsArrayOf("height", options.outHeight)
			))
	} catch (e: Exception) {
		return Map(utsArrayOf(utsArrayOf("width", 0), utsArrayOf("height", 0)))
	}
}

/**
 * 获取文件大小
 */
fun getFileSize(context: Context, uri: Uri): Number {
	var size: Number = 0
	val contentResolver = context.contentResolver
	// The "size" column is read from the first row; a missing cursor, row or column leaves size at
	// 0.
	val cursor: Cursor? = contentResolver.query(uri, null, null, null, null)
	if (cursor != null && cursor.moveToFirst()) {
		val index = cursor.getColumnIndex("size")

		if (index >= 0) {
			size = cursor.getLong(index)
		}
	}
	cursor?.close()
	// 如果无法获取，尝试读取文件
	if (numberEquals(size, 0)) {
		// A size of 0 triggers the fallback of reading the whole stream and counting bytes in
		// 1024-byte chunks.
		try {
			val inputStream = contentResolver.openInputStream(uri)
			if (inputStream != null) {
				var totalSize: Number = 0
				val buffer = ByteArray(1024)
				var hasMoreData = true
				while (hasMoreData) {
					val length = inputStream.read(buffer)
					if (length > 0) {
						totalSize = totalSize + length
					} else {
						hasMoreData = false
					}
				}
				inputStream.close()
				size = totalSize
			}
		} catch (e: Exception) {
			console.error("getFileSize error: " + e)
		}
	}

	return size
}

/**
 * 获取文件大小
 */
fun getFileSizeFromPath(filePath: String): Number {
	// A missing file or an error gives 0, which callers cannot tell apart from an empty file.
	var size: Number = 0
	try {
		val file = File(filePath)
		if (file.exists()) {
			size = file.length()
		}
	} catch (e: Exception) {
		console.error("getFileSizeFromPath error: " + e)
	}
	return size
}
/**
 * 获取真实文件路径
 */
fun getRealPathFromUri(context: Context, uri: Uri): String? {
	try {
		// 仅处理content URI，系统选择器生成的临时文件不返回
		if (uri.toString().indexOf("content://") != 0) return null
		// Synthetic picker paths have no usable real path, so null is returned for them.
		if (uri.toString().indexOf(".transforms/synthetic/picker") >= 0) return null

		if ("com.android.externalstorage.documents" == uri.authority) {
			val path = uri.path
			if (path != null) {
				// The leading slash makes seg[1] the first path part, so "/a/b/c.jpg" becomes
				// "/storage/a/b/c.jpg".
				val seg = path.split("/")

				if (seg.size >= 3) {
					// 示例： /1CE8-1DF3/DCIM/xxx.jpg
					val volumeId = seg[1]      // 1CE8-1DF3
					val relativePath = seg.subList(2, seg.size).joinToString("/")   // DCIM/xxx.jpg
					return "/storage/" + volumeId + "/" + relativePath
				}
			}
		}

		// 尝试从MediaStore获取路径
		val paths = if ("media" == uri.authority) uri.path?.split("/") else null
		// 解析出disk路径
		if (paths == null || paths.size < 4) {
			// 尝试通过_data列获取路径
			val cursor = context.contentResolver.query(uri, null, null, null, null) ?: return null
			// Non-media authorities and short media paths resolve only through the _data column;
			// no cursor, no row, no such column or a synthetic path each give null.
			try {
				if (!cursor.moveToFirst()) return null
				val dataIndex = cursor.getColumnIndex("_data")
				if (dataIndex < 0) return null
				// A null _data value makes this non-null assignment throw, and the outer catch
				// returns null.
				val dataPath: String = cursor.getString(dataIndex)
				if (dataPath.indexOf(".transforms/synthetic") >= 0) return null
				return dataPath
			} finally {
				cursor.close()
			}
		}

		// Worked example: a path "/external/images/media/42" splits so that paths[2] is "images"
		// and paths[3] is "media", which the fallbacks join after "/storage/emulated/0/".
		val device = paths[2]
		val deviceId = paths[3]

		// Without a cursor the built path has no file name part.
		val cursor = context.contentResolver.query(uri, null, null, null, null)
			?: return "/storage/emulated/0/" + device + "/" + deviceId
		try {
			if (cursor.moveToFirst()) {
				// 尝试通过_data列获取路径
				val dataIndex = cursor.getColumnIndex("_data")
				val displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
				// A non-synthetic _data path is preferred; otherwise the display name is appended
				// to the built directory path.
				if (dataIndex >= 0) {
					val finalData: String = cursor.getString(dataIndex)
					if (finalData.indexOf(".transforms/synthetic") < 0) return finalData
				}
				if (displayNameIndex >= 0) {
					val fileName: String = cursor.getString(displayNameIndex)
					return "/storage/emulated/0/" + device + "/" + deviceId + "/" + fileName
				}
			}
		} finally {
			cursor.close()
		}
		return "/storage/emulated/0/" + device + "/" + deviceId
	} catch (e: Exception) {
		// Any exception is logged, and the method falls through to return null.
		console.error("getRealPathFromUri error: " + e)
	}

	return null
}


/**
 * 处理媒体结果
 */
fun processMediaResult(context: Context, uri: Uri, fileType: String, sizeType: UTSArray<String>, copyToSandbox: Boolean): CustomChooseMediaFile? {
	// Both flags can be false when sizeType names neither value, which the image branch treats
	// like "original".
	val sizeTypeOriginal = sizeType.indexOf("original") >= 0
    val sizeTypeCompressed = sizeType.indexOf("compressed") >= 0
    val sizeTypeBoth = sizeTypeOriginal && sizeTypeCompressed

	// The real path is resolved for every item up front; it becomes file.realPath and, without
	// sandbox copying, the returned path.
	val realPath: String? = getRealPathFromUri(context, uri)

	if (fileType == "video") {
		// With copyToSandbox the video is always copied; otherwise the real path is used and the
		// copy is made only when there is none.
		val cacheFilePath: String? = if (copyToSandbox) copyVideoToTempFile(context, uri) else realPath ?: copyVideoToTempFile(context, uri)

		// 检查是否成功复制视频文件
		if (cacheFilePath == null) {
			console.error("copyVideoToTempFile returned null")
			return null
		}

		// Duration, dimensions and size are read from the source URI, not from the copy.
		val videoInfo = getVideoInfoFromUri(context, uri)
		val duration = videoInfo.get("duration") as Number
		val width = videoInfo.get("width") as Number
		val height = videoInfo.get("height") as Number
		val fileSize = getFileSize(context, uri)

		val file = CustomChooseMediaFile(
		    cacheFilePath,      // path
		    fileSize,           // size
		    duration,           // duration
		    height,             // height
		    width,              // width
		    "",                 // thumbTempFilePath
		    fileType,           // fileType
		    uri.toString()      // uri
		)
		if (realPath != null) {
			file.realPath = realPath
		}
		return file
	} else {
		var cacheFilePath: String? = null
		var compressedPath: String? = null
		if (copyToSandbox) {

			// Both size types make two copies, raw and compressed; "compressed" alone makes one
			// compressed copy as the path with no compressedFilePath, so customChooseMedia's
			// compressed list stays empty for it.
			if (sizeTypeBoth) {
				cacheFilePath = copyImageToTempFile(context, uri, false)
				compressedPath = copyImageToTempFile(context, uri, true)
			} else if (sizeTypeCompressed) {
				cacheFilePath = copyImageToTempFile(context, uri, true)
			} else {
				cacheFilePath = copyImageToTempFile(context, uri, false)
			}

			// A failed copy drops the item, whatever the size type.
			if (cacheFilePath == null) {
				console.error("copyImageToTempFile returned null")
				return null
			}
			// This is only a log; the item is still returned without a compressed path.
			if (sizeTypeCompressed && compressedPath == null) {
				console.error("compressedPath is null but needed")
			}
		} else {
			// 不复制到sandbox，尝试获取真实路径
			if (realPath != null) {
				// Without sandbox copying no compression happens, so compressedFilePath stays
				// unset.
				cacheFilePath = realPath
			} else {
				// 如果没有真实路径，无论copyToSandbox设为什么都复制
				cacheFilePath = copyImageToTempFile(context, uri, false)
				if (cacheFilePath == null) {
					return null
				}
			}
		}

		// 构建返回对象
		val fileSize = getFileSize(context, uri)
		// Size and dimensions come from the source URI, so for a compressed-only copy the path
		// names the scaled file while size, width and height describe the original.
		var width: Number = 0
		var height: Number = 0
		if (fileType == "image") {
			val sizeInfo = getImageSizeFromUri(context, uri)
			width = sizeInfo.get("width") as Number
			height = sizeInfo.get("height") as Number
		}

		val file = CustomChooseMediaFile(
			cacheFilePath ?: "",     // path
			fileSize,                // size
			0,                       // duration
			height,                  // height
			width,                   // width
			"",                      // thumbTempFilePath
			fileType,                // fileType
			uri.toString()           // uri
		)
		if (realPath != null) {
			file.realPath = realPath
		}
		if (compressedPath != null) {
			file.compressedFilePath = compressedPath
		}
		return file
	}
}

/**
 * 根据MIME类型获取媒体类型
 */
fun getMediaTypeFromMimeType(mimeType: String): String {
	// Any MIME type containing "video" maps to video, e.g. "video/mp4"; everything else, e.g.
	// "application/pdf", maps to image.
	if (mimeType.indexOf("video") >= 0) {
		return "video"
	}
	return "image"
}

/**
 * 异步方法自定义媒体选择器
 */
fun customChooseMediaByJs(options: CustomChooseMediaOptionsJSONObject) {
	// Each callback forwards to the JS object's matching callback, and an absent one is simply
	// skipped through the safe call.
	val chooseOptions = CustomChooseMediaOptions(
		options.count,
		options.mediaType,
		options.sourceType,
		options.maxDuration,
		options.sizeType,
		options.camera,
		options.copyToSandbox,
		{ result ->
			options.success?.invoke(result)
		},
		{ fail ->
			options.fail?.invoke(fail)
		},
		{ result ->
			options.complete?.invoke(result)
		}
	)
	// The call returns at once; results arrive later through the forwarded callbacks, or not at
	// all when a selection is already running.
	customChooseMedia(chooseOptions)
}
