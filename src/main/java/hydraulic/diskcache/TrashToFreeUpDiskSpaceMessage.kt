/*
 * Formats the progress message for one cleaning pass, reading the shared pass counter only when
 * invoked.
 */
package hydraulic.diskcache

import kotlin.jvm.internal.Ref

internal class TrashToFreeUpDiskSpaceMessage(
   private val iterationCount: Ref.IntRef,
   private val needToFree: Long,
   private val reason: LocalDiskCache.SizeStatus
) : () -> String {
   /**
    * When the counter is above 1, the text says the earlier pass fell short; on pass 1 it names
    * the reason instead.
    */
   override fun invoke() =
      if (iterationCount.element > 1)
         "Didn't free up enough space (probably hard links or something else is filling disk); still need to free ${SizeInBytes(
            needToFree
         )}, trying again."
      else "${reason}: Need to free ${SizeInBytes(
         needToFree
      )}, attempting to free up disk space."

}
