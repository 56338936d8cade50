/*
 * Hands tinylog the stored message unchanged each time the Supplier is asked.
 */
package hydraulic.diskcache

import org.tinylog.Supplier

class LoadCacheTotalSizeSupplier<T>(private val msg: String) : Supplier<Any> {
   override fun get(): Any {
      return msg
   }
}
