package dates

import java.util.TimeZone

/**
 * A calendar day in the device's time zone, taken from a time in milliseconds.
 */
class DateStamp(private val millis: Long) : Comparable<DateStamp> {
    private val day: Long = (millis + TimeZone.getDefault().getOffset(millis)) / DAY_MILLIS

    fun minusDays(days: Int): DateStamp = DateStamp(millis - days * DAY_MILLIS)

    override fun compareTo(other: DateStamp): Int = day.compareTo(other.day)

    companion object {
        private const val DAY_MILLIS = 86_400_000L

        fun now(): DateStamp = DateStamp(System.currentTimeMillis())
    }
}
