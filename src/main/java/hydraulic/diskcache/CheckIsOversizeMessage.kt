/*
 * Builds, only when invoked, the message that usable disk space is below the cache's minimum free
 * space.
 */
package hydraulic.diskcache

internal class CheckIsOversizeMessage(private val usableSpace: Long, private val cache: LocalDiskCache) : () -> String {
   override fun invoke() =
      "Free disk space (${SizeInBytes(usableSpace)}) is lower than the configured threshold (${SizeInBytes(cache.configuration.minFreeDiskSpace)}), cleaning the cache\u2026"

}
