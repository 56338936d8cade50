/*
 * Formats, on invoke, a cache-miss line naming the hashed key and the key's first line.
 */
package hydraulic.diskcache

internal class SynchronizedBuildCacheMiss(private val info: LocalDiskCache.DerivedKeyInfo) : () -> String {
   override fun invoke() = "\u2716\ufe0e Cache miss for ${info.hashedKey} [${info.keyFirstLine}]"
}
