package hydraulic.utils.concurrency

import java.util.concurrent.ForkJoinPool
import java.util.concurrent.ForkJoinWorkerThread
import java.util.concurrent.locks.ReentrantLock

/**
 * A [ReentrantLock] that, when a [ForkJoinPool] worker has to wait for it, blocks through
 * [ForkJoinPool.managedBlock] so that the pool can start another thread meanwhile.
 */
class ForkJoinCompatibleLock : ReentrantLock() {
   override fun lock() {
      if (Thread.currentThread() !is ForkJoinWorkerThread) return super.lock()
      // An uncontended lock skips the managed block.
      if (tryLock()) return
      ForkJoinPool.managedBlock(object : ForkJoinPool.ManagedBlocker {
         var locked = false

         override fun block(): Boolean {
            lockDirectly()
            locked = true
            return true
         }

         // Once block has taken the lock, managedBlock does not call it again.
         override fun isReleasable() = locked
      })
   }

   /**
    * The anonymous blocker can't call super.lock on this class, so it calls this instead.
    */
   private fun lockDirectly() = super.lock()
}
