/*
 * Builds a media-pick failure from a code alone, filling subject and message from shared values at
 * construction.
 */
package uts.sdk.modules.luckPicker

import io.dcloud.uniapp.UniError

open class CustomChooseMediaFailImpl(errCode: Number) : UniError(), CustomChooseMediaFail {
    override lateinit var errCode: Number

    init {
        errSubject = UniErrorSubject
        this.errCode = errCode
        // 未登记的错误码使用空消息
        errMsg = CustomChooseMediaErrors.get(errCode) ?: ""
    }
}
