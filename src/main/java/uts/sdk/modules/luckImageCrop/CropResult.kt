/*
 * Describes a finished crop: path, name, width and height are required and marked @JsonNotNull,
 * while absolutePath may be null.
 */
package uts.sdk.modules.luckImageCrop

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CropResult(
    path: String,
    name: String,
    width: Number,
    height: Number,
    absolutePath: String? = null
) : UTSObject() {
    @JsonNotNull
    var path: String = path

    @JsonNotNull
    var name: String = name

    @JsonNotNull
    var width: Number = width

    @JsonNotNull
    var height: Number = height

    var absolutePath: String? = absolutePath
}
