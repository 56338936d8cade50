package hydraulic.kotlin.utils.text

fun String.splitToLineSequence(): Sequence<String> = lineSequence()

fun <T> Iterable<T>.joinToLines(_printer: (T) -> String): String = joinToString("\n", transform = _printer)
