/*
 * Stand-in for the uni-app runtime's error types (io.dcloud.uniapp), which no registry serves: the
 * error object a plugin hands to a fail callback.
 */
package io.dcloud.uniapp

interface IUniError {
    val errSubject: String
    val errCode: Number
    val errMsg: String
}

open class UniError : IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""

    override fun toString(): String = "{errSubject: $errSubject, errCode: $errCode, errMsg: $errMsg}"
}
