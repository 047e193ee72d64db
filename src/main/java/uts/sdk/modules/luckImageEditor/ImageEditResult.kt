/*
 * Success payload: status code, resulting image path, message, and whether the image was actually
 * edited.
 */
package uts.sdk.modules.luckImageEditor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ImageEditResult(
  @JsonNotNull
  var code: Number,
  @JsonNotNull
  var path: String,
  @JsonNotNull
  var message: String,
  @JsonNotNull
  var is_edit: Boolean = false,
) : UTSObject()
