/*
 * Stand-in for the uni-app runtime's script number helpers (io.dcloud.uts), which no registry serves:
 * arithmetic and comparison across Number types as script does it (division is fractional, a whole
 * result comes back as an Int where it fits), Math.floor and parseInt.
 */
package io.dcloud.uts

import kotlin.math.abs

private fun isWhole(n: Number) = n is Int || n is Long || n is Short || n is Byte

private fun whole(value: Long): Number =
    if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value

private fun fromDouble(value: Double): Number =
    if (value % 1.0 == 0.0 && abs(value) < 9.0E15) whole(value.toLong()) else value

operator fun Number.plus(other: Number): Number =
    if (isWhole(this) && isWhole(other)) whole(toLong() + other.toLong()) else fromDouble(toDouble() + other.toDouble())

operator fun Number.plus(other: String): String = toString(10) + other

operator fun Number.times(other: Number): Number =
    if (isWhole(this) && isWhole(other)) whole(toLong() * other.toLong()) else fromDouble(toDouble() * other.toDouble())

operator fun Number.div(other: Number): Number = fromDouble(toDouble() / other.toDouble())

operator fun Number.compareTo(other: Number): Int =
    if (isWhole(this) && isWhole(other)) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number?, b: Number?): Boolean =
    if (a == null || b == null) a == b
    else if (isWhole(a) && isWhole(b)) a.toLong() == b.toLong()
    else a.toDouble() == b.toDouble()

fun Number.toString(radix: Int): String {
    val value = if (isWhole(this)) this else fromDouble(toDouble())
    return if (isWhole(value)) java.lang.Long.toString(value.toLong(), radix) else value.toString()
}

object Math {
    fun floor(x: Number): Number = if (isWhole(x)) x else fromDouble(kotlin.math.floor(x.toDouble()))
}

/** The leading whole number of the text, or NaN when it starts with none. */
fun parseInt(text: String): Number {
    val digits = Regex("^\\s*([+-]?\\d+)").find(text)?.groupValues?.get(1) ?: return Double.NaN
    return digits.toLongOrNull()?.let { whole(it) } ?: fromDouble(digits.toDouble())
}
