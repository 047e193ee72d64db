/*
 * Carries the same option fields as CropOptions but extends UTSJSONObject and takes no constructor
 * arguments, so every field starts null and is assigned after creation.
 */
package uts.sdk.modules.luckImageCrop

import io.dcloud.uts.UTSJSONObject

open class CropOptionsJSONObject : UTSJSONObject() {
    var sourceImage: String? = null // 源图片路径
    var showCropFrame: Boolean? = null // 是否显示裁剪框
    var showCropGrid: Boolean? = null // 是否显示网格
    var freeStyleCropEnabled: Boolean? = null // 是否启用自由裁剪模式
    var hideBottomControls: Boolean? = null // 是否隐藏底部控制栏
    /**
     * No range is enforced on these numbers here.
     */
    var maxWidth: Number? = null
    var maxHeight: Number? = null
    var compressionQuality: Number? = null
    
    // 颜色配置（使用十六进制格式，如 "#FF5722"）
    var toolbarColor: String? = null // 标题栏背景色
    var statusBarColor: String? = null // 状态栏背景色
    var cropFrameColor: String? = null // 裁剪框颜色
    var cropGridColor: String? = null // 网格线颜色
    var circleDimmedLayer: Boolean? = null // 圆形裁剪框
}
