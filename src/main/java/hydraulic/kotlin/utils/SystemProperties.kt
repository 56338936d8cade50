package hydraulic.kotlin.utils

import kotlin.properties.ReadOnlyProperty

/**
 * Reads the Long system property named after the delegated property, or [default] when it is not set.
 */
fun longSystemProperty(default: Long) = ReadOnlyProperty<Any?, Long> { _, property ->
   System.getProperty(property.name)?.toLong() ?: default
}
