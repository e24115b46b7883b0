// Stand-in for the uni-app x runtime's UTS types and JS-like helpers: no registry serves them.
// Only the members that the plugins call.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

@Target(AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

open class UTSJSONObject : UTSObject()

open class UTSError(message: String) : Exception(message)

/** A JS array. */
open class UTSArray<T> : ArrayList<T>() {
	val length: Number
		get() = size

	fun push(vararg items: T): Number {
		addAll(items)
		return size
	}

	fun join(separator: String = ","): String = joinToString(separator)

	operator fun get(index: Number): T = get(index.toInt())
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

fun <T> utsArrayOf(vararg items: T): UTSArray<T> = _uA(*items)

/** A JS Map, built from [key, value] pairs. */
open class Map<K, V>(entries: UTSArray<out UTSArray<*>>) : LinkedHashMap<K, V>() {
	init {
		for (entry in entries) {
			@Suppress("UNCHECKED_CAST")
			put(entry[0] as K, entry[1] as V)
		}
	}
}

/** A JS Promise: the executor settles it once, with resolve or reject. */
class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
	internal val deferred = CompletableDeferred<T>()

	init {
		val reject = { reason: Any? ->
			deferred.completeExceptionally(reason as? Throwable ?: UTSError(reason.toString()))
			Unit
		}
		try {
			executor({ value -> deferred.complete(value) }, reject)
		} catch (e: Throwable) {
			reject(e)
		}
	}
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> = deferred

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** ++ on a Number: an Int stays an Int. */
operator fun Number.inc(): Number = if (this is Int) this + 1 else toDouble() + 1

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

fun isNaN(value: Number): Boolean = value.toDouble().isNaN()

/** JS parseInt in base 10: leading blanks, a sign, then digits; NaN when there are no digits. */
fun parseInt(text: String): Number {
	val match = Regex("^\\s*([+-]?)(\\d+)").find(text) ?: return Double.NaN
	val value = (match.groupValues[1] + match.groupValues[2]).toDouble()
	return if (value == value.toInt().toDouble()) value.toInt() else value
}

fun String.split(separator: String): UTSArray<String> = _uA(*split(separator, ignoreCase = false).toTypedArray())

fun String.includes(search: String): Boolean = contains(search)

fun String.toLowerCase(): String = lowercase()

