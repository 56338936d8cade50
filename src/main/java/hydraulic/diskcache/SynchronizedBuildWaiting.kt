/*
 * Formats, on invoke, the message that this thread is waiting on another's calculation.
 */
package hydraulic.diskcache

internal class SynchronizedBuildWaiting(private val info: LocalDiskCache.DerivedKeyInfo) : () -> String {
   override fun invoke() = "Waiting for another thread to calculate ${info.hashedKey}"
}
