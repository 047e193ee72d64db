/*
 * Holds the same media-pick options as a JSON object, with callbacks kept as untyped UTSCallback
 * values instead of typed functions.
 */
package uts.sdk.modules.luckPicker

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * All properties are open and start null, so unset options stay null.
 */
open class CustomChooseMediaOptionsJSONObject() : UTSJSONObject() {
    open var mediaType: UTSArray<String>? = null
    open var count: Number? = null
    open var sourceType: UTSArray<String>? = null
    open var maxDuration: Number? = null
    open var sizeType: UTSArray<String>? = null
    open var camera: String? = null
    open var copyToSandbox: Boolean? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
