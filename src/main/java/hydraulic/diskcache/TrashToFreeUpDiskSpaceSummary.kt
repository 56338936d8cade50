/*
 * Lists the entries chosen for deletion, their total size and the limit being enforced, formatted
 * only when invoked so the shared totals are current.
 */
package hydraulic.diskcache

import hydraulic.kotlin.utils.text.joinToLines
import java.nio.file.Path
import java.util.LinkedList

import kotlin.jvm.internal.Ref

internal class TrashToFreeUpDiskSpaceSummary(
   private val toDelete: LinkedList<Triple<Path, Long, String>>,
   private val reason: LocalDiskCache.SizeStatus,
   private val collectedSize: Ref.LongRef,
   private val cache: LocalDiskCache
) : () -> String {
   override fun invoke(): String {
      // Each triple becomes one bullet line through TrashEntryLine, which asks the cache for that
      // entry's access time.
      val lines = toDelete.joinToLines(printer = TrashEntryLine(cache))
      // Only CACHE_TOO_BIG cites maxSize; every other status cites minFreeDiskSpace.
      return if (reason == LocalDiskCache.SizeStatus.CACHE_TOO_BIG)
         "Clearing ${SizeInBytes(collectedSize.element)} of cached task output to shrink cache below limit (${SizeInBytes(
            cache.configuration.maxSize
         )}):\n$lines"
      else "Clearing ${SizeInBytes(collectedSize.element)} of cached task output to increase available disk space above limit (${SizeInBytes(
         cache.configuration.minFreeDiskSpace
      )}):\n$lines"
   }

}
