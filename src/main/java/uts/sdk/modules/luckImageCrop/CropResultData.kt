/*
 * Pairs a cropped image's Uri with its width and height; all three are lateinit but set by the
 * sole constructor.
 */
package uts.sdk.modules.luckImageCrop

import android.net.Uri

open class CropResultData {
    lateinit var uri: Uri
    lateinit var width: Number
    lateinit var height: Number

    constructor(uri: Uri, width: Number, height: Number) {
        this.uri = uri
        this.width = width
        this.height = height
    }
}
