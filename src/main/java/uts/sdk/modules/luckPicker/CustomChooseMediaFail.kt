/*
 * Failure type for media picking: a uni error with a settable code.
 */
package uts.sdk.modules.luckPicker

import io.dcloud.uniapp.IUniError

interface CustomChooseMediaFail : IUniError {
    override var errCode: Number //错误码
}
