/*
 * Exposes file helpers as top-level functions: SDK version queries, content-URI path lookup,
 * saving media, and copying videos or picker files into the app cache. Each one delegates to
 * FileUtil. The save and copy functions first fetch the application context and return a
 * code/msg/path object with code -1 if it is null. They also turn file paths into absolute ones
 * with UTSAndroid.convert2AbsFullPath. The ByJs variants simply forward calls from JavaScript.
 */
package uts.sdk.modules.luckFile

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.console
import io.dcloud.uts.plus
import io.dcloud.uts.split
import io.dcloud.uts.toLowerCase

// 获取 Android SDK 版本
fun getBuildSdkInt(): Number {
    return FileUtil.getBuildSdkInt()
}

// 获取 target SDK 版本
fun getTargetSdkVersion(): Number {
    return FileUtil.getTargetSdkVersion()
}

// 将 content uri 转换为真实的 file path
fun getRealPathFromContentUri(contentUri: String): String {
    return FileUtil.getRealPathFromContentUri(contentUri)
}

/**
 * Saves a media file through FileUtil after working out a save name; fileType picks a default
 * extension when none can be read from the path or the name.
 */
fun saveMediaFile(filePath: String, fileName: String?, fileType: String = "image"): UTSJSONObject {
    var saveName = fileName
    
    // 将 file:// 协议的路径转换为绝对路径
    val absolutePath = UTSAndroid.convert2AbsFullPath(filePath)
    
    // pop() takes the text after the last dot, so "/sdcard/DCIM/clip.MP4" gives "MP4"; the
    // name-based fallback below runs only when this is null.
    var extName: String? = absolutePath.split(".").pop()

    if (extName == null && saveName != null) {
        extName = saveName.split(".").pop()
    }
    if (extName == null) {
        if (fileType == "image") {
            extName = "jpg"
        }
        if (fileType == "video") {
            extName = "mp4"
        }
        if (fileType == "audio") {
            extName = "mp3"
        }
        // Only image and video get a generated name (the current millisecond time, a dot, then the
        // extension), which replaces any caller name; audio keeps fileName as given.
        if ((fileType == "image" || fileType == "video") && extName != null) {
            saveName = Date().getTime() + "." + extName
        }
    } else {
        extName = extName.toLowerCase()
    }
    
    console.log(absolutePath, saveName, fileType)

    val context = UTSAndroid.appContext
    // Without an application context nothing is written, and the caller gets code -1 with an empty
    // path.
    if (context === null) {
        console.log("获取 context 为null 出错")
        return _uO(
            "code" to -1,
            "msg" to "获取 context 为null 出错",
            "path" to ""
        )
    }
    
    // 调用 FileUtil 中的方法
    return FileUtil.saveMediaFile(context, absolutePath, fileType, saveName)
}

// 拷贝视频到沙盒
fun copyVideoToSandbox(sourcePath: String, fileName: String?): UTSJSONObject {
    val context = UTSAndroid.appContext
    if (context === null) {
        console.log("获取 context 为null 出错")
        return _uO(
            "code" to -1,
            "msg" to "获取 context 为null 出错",
            "path" to ""
        )
    }
    
    // 将 file:// 协议的路径转换为绝对路径
    val absolutePath = UTSAndroid.convert2AbsFullPath(sourcePath)
    console.log("复制视频到沙盒:", absolutePath)
    
    // The copy goes under the app cache directory; the !! makes a null cache path throw instead of
    // returning an error object.
    val cachePath = UTSAndroid.getAppCachePath()!!
    
    // 调用 FileUtil 中的方法
    return FileUtil.copyVideoToSandbox(context, absolutePath, cachePath, fileName)
}

// 将 content Uri 复制到沙盒
fun copyPickerFileToSandbox(contentUri: String, fileName: String?): UTSJSONObject {
    val context = UTSAndroid.appContext
    if (context === null) {
        console.log("获取 context 为null 出错")
        return _uO(
            "code" to -1,
            "msg" to "获取 context 为null 出错",
            "path" to ""
        )
    }
    console.log("将picker文件复制到沙盒:", contentUri)
    // Unlike the video copy, the content URI is passed to FileUtil unchanged, with no
    // absolute-path conversion.
    val cachePath = UTSAndroid.getAppCachePath()!!
    
    // 调用 FileUtil 中的方法
    return FileUtil.copyPickerToSandbox(context, contentUri, cachePath, fileName)
}


// js 调用

// 获取 Android SDK 版本
fun getBuildSdkIntByJs(): Number {
    // The ByJs functions below forward their arguments unchanged to the functions above.
    return getBuildSdkInt()
}

// 获取 target SDK 版本
fun getTargetSdkVersionByJs(): Number {
    return getTargetSdkVersion()
}

// 将 content uri 转换为真实的 file path
fun getRealPathFromContentUriByJs(contentUri: String): String {
    return getRealPathFromContentUri(contentUri)
}

/**
 * The default fileType is repeated here so JavaScript callers may leave it out.
 */
fun saveMediaFileByJs(filePath: String, fileName: String?, fileType: String = "image"): UTSJSONObject {
    return saveMediaFile(filePath, fileName, fileType)
}

// 拷贝视频到沙盒
fun copyVideoToSandboxByJs(sourcePath: String, fileName: String?): UTSJSONObject {
    return copyVideoToSandbox(sourcePath, fileName)
}

// 拷贝文件到沙盒
fun copyPickerFileToSandboxByJs(contentUri: String, fileName: String?): UTSJSONObject {
    return copyPickerFileToSandbox(contentUri, fileName)
}
