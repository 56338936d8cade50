/*
 * Splits strings into lazy line sequences and joins items with newlines.
 */
package hydraulic.kotlin.utils.text

fun String.splitToLineSequence(): Sequence<String> = lineSequence()

fun <T> Iterable<T>.joinToLines(printer: (T) -> String): String = joinToString("\n", transform = printer)
