/*
 * Copies user files into the device's shared MediaStore collections and copies content URIs or
 * plain paths into a "doc" directory beside the app cache directory. Each public operation reports
 * its outcome as a UTSJSONObject with "code" (0 for success, -1 for failure), "msg" and "path"
 * keys. saveMediaFile picks the MIME type, collection and public directory from the extension,
 * inserts a row, streams bytes into it, then resolves a path and asks the media scanner to scan
 * it. getRealPathFromContentUri maps content URIs back to file paths through two MediaStore
 * queries and falls back to the input string. The two copy methods share the doc-directory layout
 * and the name_timestamp.ext naming, and keep no state between calls.
 */
package uts.sdk.modules.luckFile

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object FileUtil {
    @JvmStatic
    fun getBuildSdkInt(): Int {
        // This is the API level of the running device, not the level the app targets or compiles
        // against.
        return Build.VERSION.SDK_INT
    }

    @JvmStatic
    fun getTargetSdkVersion(): Int {
        // A value of -1 means unknown: there was no app context or the lookup threw.
        return try {
            val context = UTSAndroid.getAppContext()
            context?.applicationInfo?.targetSdkVersion ?: -1
        } catch (e: Exception) {
            -1
        }
    }

    @JvmStatic
    fun saveMediaFile(
        context: Context,
        sandboxPath: String,
        fileType: String,
        fileName: String? = null
    ): UTSJSONObject {
        // Only existence is checked here; a directory passes this check and then fails at
        // FileInputStream, which lands in the catch block.
        val sourceFile = File(sandboxPath)
        if (!sourceFile.exists()) {
            return UTSJSONObject().apply {
                set("code", -1)
                set("msg", "文件路径不存在")
                set("path", "")
            }
        }
        
        // 确定文件名和扩展名
        var actualFileName = fileName ?: sourceFile.name
        // The extension comes from the source file, not from fileName. For example, fileName
        // "clip" with source "a.png" gives extension png, a display name of "clip" and MIME type
        // image/png, because the block below is skipped.
        var extension = sourceFile.extension.lowercase()
        
        // 如果原文件名中没有扩展名，根据fileType补充
        if (extension.isEmpty()) {
            // This runs only when the source has no extension. An unknown fileType leaves the
            // extension empty, so the else branch later stores the file as
            // application/octet-stream in Downloads.
            val defaultExt = when (fileType.lowercase()) {
                "image" -> "jpg"
                "video" -> "mp4"
                "audio" -> "mp3"
                else -> ""
            }
            if (defaultExt.isNotEmpty()) {
                extension = defaultExt
                // A caller name that already has a dot is kept as it is. For example, "my.photo"
                // with fileType "image" is stored under that name but with MIME type image/jpg.
                if (!actualFileName.contains(".")) {
                    actualFileName = "${actualFileName}.$extension"
                }
            }
        }
        
        // 根据扩展名确定MIME类型、存储位置和目标目录
        val (mimeType, mediaUri, directoryType) = when {
            // 图片
            extension in setOf("jpg", "jpeg", "png", "webp", "bmp", "gif") -> {
                // The MIME type is the extension with a prefix, so "jpg" yields "image/jpg", not
                // "image/jpeg".
                Triple("image/$extension", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES)
            }
            // 视频
            extension in setOf("mp4", "m4v", "mov", "avi", "mkv", "flv", "wmv") -> {
                Triple("video/$extension", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES)
            }
            // 音频
            extension in setOf("mp3", "m4a", "aac", "wav", "flac", "ogg", "wma") -> {
                // Audio goes to the Downloads collection and directory, not to an audio
                // collection.
                Triple("audio/$extension", MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS)
            }
            // 文档
            extension in setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "csv", "xml", "json", "html", "htm", "md", "log") -> {
                // "application/txt" and the like are no MIME types: the platform's table names them.
                Triple(MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream", MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS)
            }
            // 压缩文件
            extension in setOf("zip", "rar", "7z", "tar", "gz", "bz2") -> {
                // The subtype is the literal extension, for example "application/7z".
                Triple("application/$extension", MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS)
            }
            // 安装包
            extension in setOf("apk", "xapk") -> {
                Triple("application/vnd.android.package-archive", MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS)
            }
            // 其他文件类型
            else -> {
                // This branch also covers an empty extension left by an unknown fileType.
                Triple("application/octet-stream", MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS)
            }
        }
        
        // Every failure from here on (insert, stream or query) comes back as code -1, with the
        // exception message added to msg.
        try {
            val currentTimeMillis = System.currentTimeMillis()
            // DATE_ADDED and DATE_MODIFIED are in seconds, while DATE_TAKEN below is in
            // milliseconds.
            val currentTimeSeconds = currentTimeMillis / 1000
            
            val contentValues = ContentValues().apply {
                // 基本信息
                put(MediaStore.MediaColumns.DISPLAY_NAME, actualFileName)
                // RELATIVE_PATH is only the top-level public directory name, so the file lands
                // directly in, for example, Pictures.
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)

                // 设置相对路径
                put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType)
                
                // 时间相关字段
                put(MediaStore.MediaColumns.DATE_ADDED, currentTimeSeconds)
                // DATE_TAKEN is set for every type, including documents and archives.
                put(MediaStore.MediaColumns.DATE_MODIFIED, currentTimeSeconds)
                
                // 拍摄时间（毫秒）
                put(MediaStore.Images.ImageColumns.DATE_TAKEN, currentTimeMillis)
            }
            
            val resolver = context.contentResolver
            // A null URI from insert leads to the failure result below, and nothing is written.
            val mediaContentUri = resolver.insert(mediaUri, contentValues)
            
            if (mediaContentUri != null) {
                // If openOutputStream returns null, no bytes are copied, yet the method still goes
                // on to scan and report success.
                resolver.openOutputStream(mediaContentUri)?.use { outputStream ->
                    FileInputStream(sourceFile).use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                
                // 获取实际保存路径
                val savedPath = getPathFromUri(context, mediaContentUri) ?: "未知路径"
                
                // 通知媒体扫描器
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(savedPath),
                    arrayOf(mimeType),
                    null
                )
                
                // The path is either the DATA column value or the content URI string, and the
                // scanner was given that same string.
                return UTSJSONObject().apply {
                    set("code", 0)
                    set("msg", "保存成功")
                    set("path", savedPath)
                }
            } else {
                return UTSJSONObject().apply {
                    set("code", -1)
                    set("msg", "创建文件失败")
                    set("path", "")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return UTSJSONObject().apply {
                set("code", -1)
                set("msg", "保存失败：${e.message}")
                set("path", "")
            }
        }
    }
    
    /**
     * Keeps only the part after the last '/' or '\'. For example, "a/b\c.mp4" becomes "c.mp4". A
     * trailing separator, ".", ".." or null gives null, so callers fall back to a generated name.
     */
    private fun fileNameSegment(name: String?): String? {
        val segment = name?.substringAfterLast('/')?.substringAfterLast('\\') ?: return null
        return if (segment.isEmpty() || segment == "." || segment == "..") null else segment
    }

    /**
     * Makes a single query on the DATA column. A missing or empty value, or any exception, makes
     * it return uri.toString() instead of a file path.
     */
    private fun getPathFromUri(context: Context, uri: Uri): String? {
        try {
            val projection = arrayOf(MediaStore.MediaColumns.DATA)
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                    val path = cursor.getString(columnIndex)
                    if (!path.isNullOrEmpty()) {
                        return path
                    }
                }
            }
        } catch (e: Exception) {
            // 查询失败时回退到 URI 字符串
        }        
        return uri.toString()
    }
    
    @JvmStatic
    fun getRealPathFromContentUri(contentUri: String): String {
        // Without an app context the input comes back unchanged, and the same happens when the
        // lookup finds nothing or throws.
        val context = UTSAndroid.getAppContext() ?: return contentUri
        
        try {
            // A PhotoPicker URI and any other URI both go through getPathFromMediaStore, so the
            // result is the same for both.
            val uri = Uri.parse(contentUri)
            
            // 检测是否是 PhotoPicker URI (content://media/picker/)
            if (contentUri.startsWith("content://media/picker/")) {
                // 尝试从 MediaStore 查询
                return getPathFromMediaStore(context, uri) ?: contentUri
            }
            
            // 尝试标准的路径查询
            return getPathFromMediaStore(context, uri) ?: contentUri
        } catch (e: Exception) {
            e.printStackTrace()
            return contentUri
        }
    }
    
    /**
     * Tries two queries in turn and returns null only when both yield nothing usable.
     */
    private fun getPathFromMediaStore(context: Context, uri: Uri): String? {
        try {
            // 首先尝试 DATA 列
            val projection = arrayOf(MediaStore.MediaColumns.DATA)
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                    val path = cursor.getString(columnIndex)
                    // In this first stage, a DATA path is accepted only if the file exists on
                    // disk.
                    if (!path.isNullOrEmpty() && File(path).exists()) {
                        return path
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        try {
            // 尝试 RELATIVE_PATH + DISPLAY_NAME 组合
            val projection = arrayOf(
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DATA
            )
            
            // The second query asks for three columns. If a provider lacks any of them,
            // getColumnIndexOrThrow throws, the catch prints the trace, and the method returns
            // null.
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val relativePathIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
                    val displayNameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                    val dataIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                    
                    val relativePath = cursor.getString(relativePathIndex)
                    val displayName = cursor.getString(displayNameIndex)
                    val dataPath = cursor.getString(dataIndex)
                    
                    // 构建文件路径
                    if (!relativePath.isNullOrEmpty() && !displayName.isNullOrEmpty()) {
                        // An empty name gives the external storage root. For example,
                        // "DCIM/Camera/" plus "a.jpg" becomes <root>/DCIM/Camera/a.jpg. The
                        // concatenation adds no separator, so it depends on RELATIVE_PATH ending
                        // in '/', and the result is not checked for existence.
                        val externalStorage = Environment.getExternalStoragePublicDirectory("")
                        val fullPath = File(externalStorage, "$relativePath$displayName")
                        return fullPath.absolutePath
                    }
                    
                    // 如果组合失败，返回 DATA 列的值
                    if (!dataPath.isNullOrEmpty()) {
                        // Unlike the first stage, this DATA value is returned even if no such file
                        // exists.
                        return dataPath
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        return null
    }
    
    @JvmStatic
    fun copyVideoToSandbox(
        context: Context,
        sourcePath: String,
        appCachePath: String,
        fileName: String? = null
    ): UTSJSONObject {
        try {
            // 处理不同类型的输入路径
            val sourceFile: File
            
            // 检查是否是 content:// URI
            if (sourcePath.startsWith("content://")) {
                val contentUri = Uri.parse(sourcePath)
                
                // A null stream returns early. Otherwise the use block below closes the stream.
                val inputStream = context.contentResolver.openInputStream(contentUri)
                    ?: return UTSJSONObject().apply {
                        set("code", -1)
                        set("msg", "无法打开源文件")
                        set("path", "")
                    }
                
                // 获取文件名
                val tempName = fileName ?: run {
                    // 尝试从 URI 获取文件名
                    val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
                    // The display name is looked up only when fileName is null. A null cursor, an
                    // empty cursor or an unusable name all fall back to video_<ms>.mp4.
                    context.contentResolver.query(contentUri, projection, null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            fileNameSegment(cursor.getString(0))
                        } else {
                            null
                        }
                    } ?: "video_${System.currentTimeMillis()}.mp4"
                }
                
                // 先复制到 appCachePath 下的临时文件
                sourceFile = File(appCachePath, "temp_${System.currentTimeMillis()}_$tempName")
                inputStream.use { input ->
                    FileOutputStream(sourceFile).use { outputStream ->
                        input.copyTo(outputStream)
                    }
                }
            } else {
                // 处理普通文件路径
                sourceFile = File(sourcePath)
            }
            
            // After a content copy this always passes, so it matters for plain paths.
            if (!sourceFile.exists()) {
                return UTSJSONObject().apply {
                    set("code", -1)
                    set("msg", "源文件不存在")
                    set("path", "")
                }
            }
            
            // 目标为 appCachePath 同级的 doc 目录
            
            val destinationName = if (fileName != null) fileName else sourceFile.name
            // "mp4" is used only when the name has no dot. For example, "clip" becomes
            // "clip_<ts>.mp4" and "a.mov" becomes "a_<ts>.mov". With a content source and no
            // fileName, the name is the temp file's name, so the result keeps its "temp_<ms>_"
            // prefix.
            val extension = destinationName.substringAfterLast('.', "mp4")
            val nameWithoutExt = destinationName.substringBeforeLast('.', destinationName)
            // 添加时间戳防重名
            val timestamp = System.currentTimeMillis()
            val finalName = "${nameWithoutExt}_${timestamp}.$extension"
            
            // 获取 doc 目录路径（appCachePath 的同级目录）
            val docDir = File(File(appCachePath).parentFile, "doc")
            // The result of mkdirs is ignored. If the directory cannot be made, the
            // FileOutputStream below throws and the catch returns code -1.
            if (!docDir.exists()) {
                docDir.mkdirs()
            }
            
            val targetFile = File(docDir, finalName)
            
            // 复制文件
            FileInputStream(sourceFile).use { inputStream ->
                FileOutputStream(targetFile).use { outputStream ->
                    inputStream.copyTo(outputStream)
                }
            }
            
            // 如果是从 content:// 转换过来的临时文件，清理掉
            if (sourcePath.startsWith("content://") && sourceFile.absolutePath.contains("temp_")) {
                // The temp file is removed only after the second copy succeeds. An exception
                // during that copy leaves it in appCachePath.
                sourceFile.delete()
            }
            
            return UTSJSONObject().apply {
                set("code", 0)
                set("msg", "复制成功")
                set("path", targetFile.absolutePath)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return UTSJSONObject().apply {
                set("code", -1)
                set("msg", "复制失败：${e.message}")
                set("path", "")
            }
        }
    }
    
    @JvmStatic
    fun copyPickerToSandbox(
        context: Context,
        contentUri: String,
        appCachePath: String,
        fileName: String? = null
    ): UTSJSONObject {
        try {
            val uri = Uri.parse(contentUri)
            
            // The stream is opened before the name lookup and directory creation, and is closed
            // only by the use block further down.
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                return UTSJSONObject().apply {
                    set("code", -1)
                    set("msg", "无法打开源文件")
                    set("path", "")
                }
            }

            // 目标为 appCachePath 同级的 doc 目录

            // 获取文件名
            val actualFileName = fileName ?: run {
                val projection = arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)
                // Same lookup as in copyVideoToSandbox, but the fallback name has no extension.
                context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        fileNameSegment(cursor.getString(0))
                    } else {
                        null
                    }
                } ?: "file_${System.currentTimeMillis()}"
            }

            // This is the same doc directory that copyVideoToSandbox uses, so both write into one
            // folder.
            val docDir = File(File(appCachePath).parentFile, "doc")
            if (!docDir.exists()) {
                docDir.mkdirs()
            }

            // 添加时间戳防重名
            // A name without an extension keeps none.
            val extension = actualFileName.substringAfterLast('.', "")
            // Without a dot, the whole name is kept. For example, "report.pdf" becomes
            // "report_<ts>.pdf", "notes" becomes "notes_<ts>", and ".bashrc" becomes
            // "_<ts>.bashrc".
            val nameWithoutExt = actualFileName.substringBeforeLast('.')
            val timestamp = System.currentTimeMillis()
            // The timestamp is in milliseconds. Two copies of the same name within one millisecond
            // get the same target, and FileOutputStream overwrites it.
            val finalFileName = "${nameWithoutExt}_${timestamp}" + (if (extension.isEmpty()) "" else ".$extension")

            // 写入到目标文件
            val targetFile = File(docDir, finalFileName)

            inputStream.use { input ->
                FileOutputStream(targetFile).use { outputStream ->
                    input.copyTo(outputStream)
                }
            }
            // The returned path is absolute and lies inside the doc directory, not under
            // appCachePath itself.
            return UTSJSONObject().apply {
                set("code", 0)
                set("msg", "复制成功")
                set("path", targetFile.absolutePath)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return UTSJSONObject().apply {
                set("code", -1)
                set("msg", "复制失败：${e.message}")
                set("path", "")
            }
        }
    }
}
