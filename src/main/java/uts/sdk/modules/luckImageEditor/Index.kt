/*
 * Opens an image editing screen for a local image and reports the outcome through callbacks.
 * startImageEditor checks the inputs, chooses or prepares an output location, starts
 * EditImageActivity with a fixed request code, and registers a result listener that turns the
 * returned Intent into a success or fail call, always followed by complete. startImageEditorByJs
 * wraps the JSON callbacks and then delegates.
 */
package uts.sdk.modules.luckImageEditor

import android.app.Activity
import android.content.Intent

import com.xinlan.imageeditlibrary.editimage.EditImageActivity

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uO
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

import java.io.File

/**
 * The launch and the result listener share this request code, and results carrying any other code
 * are ignored.
 */
val ACTION_REQUEST_EDITIMAGE: Number = 9;

val startImageEditor = fun(options: ImageEditOptions): Unit {
    
    val activity = UTSAndroid.getUniActivity()
    // Failures before launch report -1 for a missing activity or -2 for an empty path, then call
    // complete and return without registering a listener.
    if (activity == null) {
        if (options.fail != null) {
            options.fail!!(ImageEditFail(-1, "获取Activity失败"))
        }
        if (options.complete != null) {
            options.complete!!(_uO())
        }
        return
    }
    if (options.imagePath.isEmpty()) {
        if (options.fail != null) {
            options.fail!!(ImageEditFail(-2, "图片路径不能为空"))
        }
        if (options.complete != null) {
            options.complete!!(_uO())
        }
        return
    }
    
    // 获取文件名和拓展名
    val inputPath = options.imagePath
    var outputPath = options.outputPath
    // 如果没有指定输出路径，则根据时间戳生成默认路径
    if (outputPath == null || outputPath.isEmpty()) {
        val fileName = inputPath.substringAfterLast("/")
        // The extension comes from the input file name and defaults to jpg when the name has no
        // dot, so photo.png gives png and photo gives jpg.
        val ext = fileName.substringAfterLast(".", "jpg")
        // The default output path adds a millisecond timestamp under the app cache path.
        outputPath = UTSAndroid.getAppCachePath() + "_edited_" + Date.now().toString(10) + "." + ext
    }
    // 如果不存在分级文件夹，创建文件夹
    val outputFile = File(outputPath)
    // Missing parent directories are created so the editor can write its output; a bare file name
    // has no parent and skips this step.
    val parentDir = outputFile.getParentFile()
    if (parentDir != null && !parentDir.exists()) {
        parentDir.mkdirs()
    }

    // 调起图片编辑器
    EditImageActivity.start(
        activity,
        inputPath,
        outputPath,
        ACTION_REQUEST_EDITIMAGE.toInt()
    )
    // 监听编辑页面返回的结果
    UTSAndroid.onAppActivityResult(fun (request: Number, result: Number, data: Intent?){
        if (!numberEquals(request, ACTION_REQUEST_EDITIMAGE)) return;
        // The listener is removed only after the request code matches, so unrelated results leave
        // it waiting for the editor.
        UTSAndroid.offAppActivityResult()
        // A non-OK result or a missing Intent is reported as -4, cancelled.
        if(numberEquals(result, Activity.RESULT_OK) && data != null) {
            console.log("返回的data extras:",data.getExtras())
            console.log("extra_output:",data.getStringExtra("extra_output"))
            console.log("image_is_edit:",data.getBooleanExtra("image_is_edit",false))
            console.log("file_path:",data.getStringExtra("file_path"))
            val outputPath = data.getStringExtra("extra_output")
            val imageIsEdit = data.getBooleanExtra("image_is_edit",false)
            // An edited result needs a non-empty extra_output and image_is_edit set to true;
            // otherwise file_path is returned with is_edit false, and -3 is reported when
            // file_path is empty too.
            if (outputPath != null && outputPath.length > 0 && imageIsEdit)  {
                // 用户已编辑并保存
                if (options.success != null) {
                    options.success!!(ImageEditResult(0,outputPath,"编辑成功",imageIsEdit))
                }
            } else {
                // 用户未编辑
                var filePath = data.getStringExtra("file_path")
                if (filePath != null && filePath.length > 0) {
                    if (options.success != null) {
                        options.success!!(ImageEditResult(0,filePath,"未编辑，使用原图", false))
                    }
                } else {
                    if (options.fail != null) {
                        options.fail!!(ImageEditFail(-3,"未获取到编辑后的图片"))
                    }
                }
            }
        } else {
            if (options.fail != null) {
                options.fail!!(ImageEditFail(-4,"用户取消编辑"))
            }
        }

        if (options.complete != null) {
            options.complete!!(_uO())
        }

    })
}

fun startImageEditorByJs (options: ImageEditOptionsJSONObject) {
    // Each wrapper checks its JSON callback only when it is invoked; reading the lateinit
    // imagePath throws if it was never set.
    startImageEditor(ImageEditOptions(
        options.imagePath,
        options.outputPath,
        fun(res: ImageEditResult) {
            if (options.success != null) {
                options.success!!(res)
            }
        },
        fun(error: ImageEditFail){
            if (options.fail != null) {
                options.fail!!(error)
            }
        },
        fun(res: Any) {
            if (options.complete != null) {
                options.complete!!(res)
            }
        }
    ))
    
}
