/*
 * Registers SnFileModule with UniSDKEngine under the name "sn-file", and each ByJs function just
 * calls its counterpart.
 */
package uts.sdk.modules.snUtsFile

import com.itfenbao.uniplugin.SnFileModule

import io.dcloud.feature.uniapp.UniSDKEngine

fun regFilePlugin() {
    // Only the class is handed to the engine, and the new instance is discarded.
    UniSDKEngine.registerModule("sn-file", SnFileModule().javaClass);
}

fun regFilePluginByJs() {
    regFilePlugin();
}

fun pickerFileByJs() {
    pickerFile();
}

fun pickerFile() {

}
