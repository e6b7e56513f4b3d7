package datetime

import net.time4j.PlainTime
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date

/** The moment of this local date and time in the device's zone. */
fun LocalDateTime.toDate(): Date = Date.from(atZone(ZoneId.systemDefault()).toInstant())

/** The time of day alone. */
fun LocalDateTime.toPlainTime(): PlainTime = PlainTime.of(hour, minute, second)
