/*
 * Formats, on invoke, the message that another thread has finished computing this hashed key.
 */
package hydraulic.diskcache

internal class SynchronizedBuildProceeding(private val info: LocalDiskCache.DerivedKeyInfo) : () -> String {
   override fun invoke() = "Another thread has finished calculating ${info.hashedKey}, proceeding"
}
