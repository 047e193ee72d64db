/*
 * Stand-in for a third-party native uni-app module that no registry serves: a plain module type whose
 * class snUtsFile registers with the engine.
 */
package com.itfenbao.uniplugin

open class SnFileModule
