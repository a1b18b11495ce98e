/*
 * Small top-level helpers that build strings by concatenation or StringBuilder appends, plus
 * one-line wrappers for map insertion, Canvas restore and channel cancellation. Each function
 * stands alone and none keeps state. In Kotlin, concatenating a nullable value writes null as the
 * text "null", so every nullable parameter here can be null without throwing.
 */
@file:JvmName("StringHelpers")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package app.strings

import android.graphics.Canvas
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.channels.ReceiveChannel

// Shared string-building and collection helpers.

fun appendExceptionLabel(view: RecyclerView, sb: StringBuilder): String =
    sb.append(view.exceptionLabel()).toString()

/**
 * Like concatObject, but with a Long; for example, concatLong(null, 5) gives "null5".
 */
fun concatLong(prefix: String?, value: Long): String = prefix + value

fun concatFragmentSurrounded(prefix: String?, fragment: Fragment?, suffix: String?): String =
    prefix + fragment + suffix

fun concatObject(prefix: String?, obj: Any?): String = prefix + obj

fun concatStrings(a: String?, b: String?): String = a + b

fun concatThreeStrings(a: String?, b: String?, c: String?): String = a + b + c

fun appendIntString(sb: StringBuilder, value: Int, suffix: String?): String =
    sb.append(value).append(suffix).toString()

fun appendTwoStrings(sb: StringBuilder, a: String?, b: String?): String =
    sb.append(a).append(b).toString()

fun newBuilderWith(text: String?): StringBuilder = StringBuilder().append(text)

fun newBuilderWithIntString(prefix: String?, value: Int, suffix: String?): StringBuilder =
    StringBuilder().append(prefix).append(value).append(suffix)

/**
 * Any list already stored under key is replaced. The returned list is the same instance the map
 * holds, so later adds to it show up in the map.
 */
fun putNewListInLinkedMap(map: LinkedHashMap<Any?, Any?>, key: Any?): ArrayList<Any?> =
    ArrayList<Any?>().also { map[key] = it }

fun putNewListInMap(map: MutableMap<Any?, Any?>, key: Any?): ArrayList<Any?> =
    ArrayList<Any?>().also { map[key] = it }

/**
 * Pops the canvas save stack back to the given depth, so savedCount should be a value returned by
 * an earlier save on this same canvas.
 */
fun restoreCanvasCount(canvas: Canvas, savedCount: Int) {
    canvas.restoreToCount(savedCount)
}

fun discardConcat(capacity: Int, prefix: String?, suffix: String?) {
    StringBuilder(capacity).append(prefix).append(suffix).toString()
}

fun cancelChannel(channel: ReceiveChannel<*>, cause: Throwable) {
    channel.cancel(cause)
}

fun discardConcatFragment(prefix: String?, fragment: Fragment?) {
    prefix + fragment
}

fun concatInt(prefix: String?, value: Int): String = prefix + value

/**
 * Appends in order; for example, concatIntString("n=", 3, null) gives "n=3null".
 */
fun concatIntString(prefix: String?, value: Int, suffix: String?): String =
    prefix + value + suffix

fun newBuilderPair(a: String?, b: String?): StringBuilder =
    StringBuilder().append(a).append(b)

fun discardConcatStrings(a: String?, b: String?) {
    a + b
}

// A null string counts as "null"
fun lengthWithOffset(str: String?, offset: Int): Int = str.toString().length + offset

/**
 * An index outside 0 until length throws IndexOutOfBoundsException before transform runs. Because
 * the function is inline, a return inside transform returns from the caller.
 */
inline fun <R> CharSequence.mapCharAt(index: Int, transform: (Char) -> R): R =
    transform(this[index])

// Concatenation with a pre-sized StringBuilder
fun concatWithCapacity(capacity: Int, a: String?, b: Int): String =
    StringBuilder(capacity).append(a).append(b).toString()

/**
 * Appends a, b, c, d in that order; for example, (16, "x=", 1, ",y=", 2) gives "x=1,y=2". The
 * capacity is only an initial size, and the builder grows past it.
 */
fun concatWithCapacity5(capacity: Int, a: String?, b: Int, c: String?, d: Int): String =
    StringBuilder(capacity).append(a).append(b).append(c).append(d).toString()

fun concatWithCapacity4(capacity: Int, a: String?, b: String?, c: String?): String =
    StringBuilder(capacity).append(a).append(b).append(c).toString()
