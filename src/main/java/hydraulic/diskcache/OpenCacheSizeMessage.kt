/*
 * Formats the current cache size on invoke; exactly 1024 bytes prints as "1024 bytes".
 */
package hydraulic.diskcache

internal class OpenCacheSizeMessage(private val currentSizeInBytes: Long) : () -> String {
   override fun invoke() = "Disk cache is using ${SizeInBytes(currentSizeInBytes)}."
}
