/*
 * Formats the size change on invoke; a delta of 1536 prints as 1.50 KB.
 */
package hydraulic.diskcache

internal class CloseSizeChangeMessage(private val delta: Long) : () -> String {
   override fun invoke() = "Disk cache changed in size (excluding hard links) by ${SizeInBytes(delta)}"
}
