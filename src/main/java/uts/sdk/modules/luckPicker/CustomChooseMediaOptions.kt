/*
 * Typed options for a media-pick call: fields shape the pick, and success, fail and complete
 * callbacks receive the outcome.
 */
package uts.sdk.modules.luckPicker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Every field is nullable with a null default, so callers set only what they need.
 */
open class CustomChooseMediaOptions(
    // 最多可以选择的文件个数
    var count: Number? = null,
    // 文件类型，取值范围：图片、视频
    var mediaType: UTSArray<String>? = null,
    // 图片来源，取值范围：相册、相机
    var sourceType: UTSArray<String>? = null,
    // 视频拍摄的最长时间
    var maxDuration: Number? = null,
    // 图片压缩返回类型，取值范围：压缩、原图
    var sizeType: UTSArray<String>? = null,
    // 使用的摄像头
    var camera: String? = null,
    // 是否复制到沙盒目录
    var copyToSandbox: Boolean? = null,
    var success: ((res: CustomChooseMediaResult) -> Unit)? = null,
    var fail: ((res: CustomChooseMediaFail) -> Unit)? = null,
    var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()
