package hydraulic.utils.concurrency

import java.util.concurrent.ForkJoinWorkerThread
import java.util.stream.Stream

/**
 * A parallel stream, or a sequential one when the caller is itself a ForkJoinPool worker: a worker
 * that joins a parallel stream may run unrelated tasks on its own thread while it holds locks.
 */
fun <T> Collection<T>.safeParallelStream(): Stream<T> =
   if (Thread.currentThread() is ForkJoinWorkerThread) stream() else parallelStream()
