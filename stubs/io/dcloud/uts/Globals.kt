/*
 * Stand-in for the uni-app runtime's script globals (io.dcloud.uts), which no registry serves:
 * String.split and toLowerCase as script has them, Date, console (printed), and setTimeout and
 * clearTimeout on the main looper.
 */
package io.dcloud.uts

import android.os.Handler
import android.os.Looper

fun String.split(separator: String): UTSArray<String> =
    UTSArray<String>().apply { addAll(Regex.fromLiteral(separator).split(this@split)) }

fun String.toLowerCase(): String = lowercase()

open class Date {
    private val time = System.currentTimeMillis()

    fun getTime(): Number = time

    companion object {
        fun now(): Number = System.currentTimeMillis()
    }
}

@Suppress("ClassName")
object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))

    fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
private val timers = HashMap<Int, Runnable>()
private var lastTimerId = 0

fun setTimeout(callback: () -> Unit, timeout: Number): Number {
    val id = ++lastTimerId
    val task = Runnable {
        timers.remove(id)
        callback()
    }
    timers[id] = task
    mainHandler.postDelayed(task, timeout.toLong())
    return id
}

fun clearTimeout(id: Number?) {
    timers.remove(id?.toInt())?.let { mainHandler.removeCallbacks(it) }
}
