/*
 * Describes one picked image or video file; only path, size and file type are JsonNotNull, the
 * rest may be null.
 */
package uts.sdk.modules.luckPicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Required fields have no default, so each constructor call must pass them.
 */
open class CustomChooseMediaFile (
    // 图片的本地文件路径; 视频的本地文件路径
    @JsonNotNull var tempFilePath: String,
    // 本地文件大小
    @JsonNotNull var size: Number,
    // 视频的时长
    var duration: Number? = null,
    // 视频的高度
    var height: Number? = null,
    // 视频的宽度
    var width: Number? = null,
    // 视频封面的本地文件路径
    var thumbTempFilePath: String? = null,
    // 视频或图片的文件类型（如image/jpeg）
    @JsonNotNull var fileType: String,
    // 文件uri
    var uri: String? = null,
    // 文件的真实路径
    var realPath: String? = null,
    // 压缩后的图片的本地文件路径
    var compressedFilePath: String? = null,
    ) : UTSObject()
