package hydraulic.diskcache

/**
 * Numeric quantity ([Long]) of bytes with a sensible [toString] representation.
 */
@JvmInline
value class SizeInBytes(val size: Long) {
   /**
    * Uses 1024-based units with strict bounds: exactly 1024 prints "1024 bytes", 1536 prints "1.50
    * KB".
    */
   override fun toString(): String =
      when {
         // 1024 * 1024 * 1024 still fits in Int, so this comparison does not overflow.
         size > 1024 * 1024 * 1024 -> "%.1f GB".format(size / 1024.0 / 1024.0 / 1024.0)
         size > 1024 * 1024        -> "%.2f MB".format(size / 1024.0 / 1024.0)
         size > 1024               -> "%.2f KB".format(size / 1024.0)
         else                      -> "$size bytes"
      }
}
