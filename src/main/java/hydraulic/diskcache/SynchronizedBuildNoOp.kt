/*
 * A single shared action that does nothing when invoked and returns Unit.
 */
package hydraulic.diskcache

internal object SynchronizedBuildNoOp : () -> Unit {
   override fun invoke() {
   }
}
