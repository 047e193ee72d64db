/*
 * JSON-object form of the editor options; startImageEditorByJs copies these fields into
 * ImageEditOptions and wraps each UTSCallback.
 */
package uts.sdk.modules.luckImageEditor

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ImageEditOptionsJSONObject : UTSJSONObject() {
  open lateinit var imagePath: String
  open var outputPath: String? = null
  open var success: UTSCallback? = null
  open var fail: UTSCallback? = null
  open var complete: UTSCallback? = null
}
