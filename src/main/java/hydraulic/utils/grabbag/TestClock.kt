package hydraulic.utils.grabbag

import java.time.Clock
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset

/**
 * A clock in UTC whose instant is set and moved by hand.
 */
class TestClock(var instant: Instant) : Clock() {
   override fun instant(): Instant = instant

   override fun getZone(): ZoneId = ZoneOffset.UTC

   /**
    * The returned clock is fixed at the current instant, so later changes to instant don't reach
    * it.
    */
   override fun withZone(zone: ZoneId): Clock = fixed(instant, zone)
}
