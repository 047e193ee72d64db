/*
 * Typed options for startImageEditor: a required source image path, an optional output path, and
 * optional success, fail and complete callbacks.
 */
package uts.sdk.modules.luckImageEditor

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ImageEditOptions(
  @JsonNotNull
  var imagePath: String,
  var outputPath: String? = null,
  var success: ((result: ImageEditResult) -> Unit)? = null,
  var fail: ((error: ImageEditFail) -> Unit)? = null,
  var complete: ((res: Any) -> Unit)? = null,
) : UTSObject()
