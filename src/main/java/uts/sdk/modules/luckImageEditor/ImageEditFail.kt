/*
 * Error payload passed to fail callbacks: numeric code plus message.
 */
package uts.sdk.modules.luckImageEditor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ImageEditFail(
  @JsonNotNull
  var errCode: Number,
  @JsonNotNull
  var errMsg: String,
) : UTSObject()
