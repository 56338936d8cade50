package hydraulic.diskcache.impl

import picocli.CommandLine

/**
 * Turns a decimal number of gigabytes, such as "1.5", into bytes using 1024-based units.
 */
class GigabytesToBytes : CommandLine.ITypeConverter<Long> {
   /**
    * "1.5" gives 1.5 × 1073741824 = 1610612736; any fraction of a byte is truncated.
    */
   override fun convert(value: String): Long = (value.toDouble() * 1024 * 1024 * 1024).toLong()
}
