/*
 * Stand-in for the uni-app engine's module registry (io.dcloud.feature.uniapp), which no registry
 * serves: it keeps the module classes registered by name so that the host can look them up.
 */
package io.dcloud.feature.uniapp

object UniSDKEngine {
    private val modules = HashMap<String, Class<*>>()

    fun registerModule(name: String, moduleClass: Class<*>): Boolean {
        modules[name] = moduleClass
        return true
    }

    fun getModule(name: String): Class<*>? = modules[name]
}
