/*
 * Success payload for a media pick: the chosen files, a type string and, optionally, a compressed
 * file list.
 */
package uts.sdk.modules.luckPicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class CustomChooseMediaResult (
    @JsonNotNull var tempFiles: UTSArray<CustomChooseMediaFile>,
    @JsonNotNull var type: String,
    // 压缩后的文件列表
    var compressedFiles: UTSArray<CustomChooseMediaFile>? = null,
    ) : UTSObject() {
}
