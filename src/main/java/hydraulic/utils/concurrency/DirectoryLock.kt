package hydraulic.utils.concurrency

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Locks a directory against other processes, through an OS file lock on a file inside it, and
 * against other holders in this JVM, which a file lock alone does not exclude. The holder writes
 * which process and thread it is into the lock file.
 */
class DirectoryLock private constructor(private val lockFile: Path) {
   // A semaphore rather than a lock, because the unlocking thread may differ from the locking one.
   private val inProcess = Semaphore(1)
   @Volatile
   private var channel: FileChannel? = null
   @Volatile
   private var owner: Thread? = null

   class OwnerData(private val description: String, val otherThreadStack: String?) {
      override fun toString() = description
   }

   val ownerData: OwnerData?
      get() = runCatching { Files.readString(lockFile) }.getOrNull()?.takeIf { it.isNotBlank() }?.let {
         // The stack is only known when the holder is a thread of this JVM.
         OwnerData(it, owner?.stackTrace?.joinToString("\n") { frame -> "\tat $frame" })
      }

   fun tryLock(timeout: Long, unit: TimeUnit): Boolean {
      val deadline = System.nanoTime() + unit.toNanos(timeout)
      // deadline was taken before this wait, so the total time across both waits stays within
      // timeout.
      if (!inProcess.tryAcquire(timeout, unit)) return false
      var locked = false
      try {
         val channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
         try {
            // Polls instead of blocking, so the deadline can end the wait.
            while (channel.tryLock() == null) {
               if (System.nanoTime() >= deadline) return false
               Thread.sleep(50)
            }
            val thread = Thread.currentThread()
            // Truncating first keeps a longer earlier text from leaving a tail.
            channel.truncate(0)
            channel.write(ByteBuffer.wrap("process ${ProcessHandle.current().pid()}, thread '${thread.name}' (${thread.id})".toByteArray()))
            this.channel = channel
            owner = thread
            locked = true
         } finally {
            // On timeout or failure the channel is closed here and the permit is released below,
            // so a later tryLock can still succeed.
            if (!locked) channel.close()
         }
      } finally {
         if (!locked) inProcess.release()
      }
      return true
   }

   fun unlock() {
      // Any thread may unlock. Unlocking when not locked throws IllegalStateException.
      val channel = checkNotNull(channel) { "$lockFile is not locked" }
      this.channel = null
      owner = null
      // An empty file makes ownerData return null once the lock is released.
      channel.truncate(0)
      // Closing the channel releases the file lock.
      channel.close()
      inProcess.release()
   }

   companion object {
      private val locks = ConcurrentHashMap<Path, DirectoryLock>()

      /**
       * The one instance within this JVM for the lock file [name] in [directory].
       */
      fun get(directory: Path, name: String): DirectoryLock =
         locks.computeIfAbsent(directory.resolve(name).toAbsolutePath().normalize()) { DirectoryLock(it) }
   }
}
