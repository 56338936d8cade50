package hydraulic.diskcache

import java.time.Instant

/**
 * Orders pairs by their [Instant] component.
 */
class SortByInstantComparator<T> : Comparator<Pair<*, Instant>> {
   /**
    * Sorts ascending, so the oldest Instant comes first; the first component is ignored.
    */
   override fun compare(
      o1: Pair<*, Instant>,
      o2: Pair<*, Instant>
   ) = compareValues(o1.second, o2.second)

}
