/*
 * Holds the settings for one image crop as a mutable UTSObject. Every constructor parameter is
 * nullable, defaults to null and is copied into the property of the same name, so callers pass
 * only the options they need. Options they leave out stay null.
 */
package uts.sdk.modules.luckImageCrop

import io.dcloud.uts.UTSObject

// 定义裁剪选项
open class CropOptions(
    sourceImage: String? = null,
    showCropFrame: Boolean? = null,
    showCropGrid: Boolean? = null,
    freeStyleCropEnabled: Boolean? = null,
    hideBottomControls: Boolean? = null,
    maxWidth: Number? = null,
    maxHeight: Number? = null,
    compressionQuality: Number? = null,
    toolbarColor: String? = null,
    statusBarColor: String? = null,
    cropFrameColor: String? = null,
    cropGridColor: String? = null,
    circleDimmedLayer: Boolean? = null
) : UTSObject() {
    var sourceImage: String? = sourceImage // 源图片路径
    var showCropFrame: Boolean? = showCropFrame // 是否显示裁剪框
    var showCropGrid: Boolean? = showCropGrid // 是否显示网格
    var freeStyleCropEnabled: Boolean? = freeStyleCropEnabled // 是否启用自由裁剪模式
    var hideBottomControls: Boolean? = hideBottomControls // 是否隐藏底部控制栏
    /**
     * Size limits and compression quality are plain Numbers with no range check here; null leaves
     * them unset.
     */
    var maxWidth: Number? = maxWidth
    var maxHeight: Number? = maxHeight
    var compressionQuality: Number? = compressionQuality
    
    // 颜色配置（使用十六进制格式，如 "#FF5722"）
    var toolbarColor: String? = toolbarColor // 标题栏背景色
    var statusBarColor: String? = statusBarColor // 状态栏背景色
    var cropFrameColor: String? = cropFrameColor // 裁剪框颜色
    var cropGridColor: String? = cropGridColor // 网格线颜色
    var circleDimmedLayer: Boolean? = circleDimmedLayer // 圆形裁剪框
}
