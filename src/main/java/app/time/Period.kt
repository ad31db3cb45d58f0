package app.time

/**
 * An ISO-8601 period such as "P1W" or "P1Y2M3D", the form billing gives subscription and trial
 * periods in, kept in the units it was written in (a week stays a week).
 */
class Period(
    private val years: Int,
    private val months: Int,
    private val weeks: Int,
    private val days: Int
) {
    fun years() = years

    fun months() = months

    fun weeks() = weeks

    fun days() = days

    companion object {
        private val pattern = Regex("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?")

        /**
         * Throws IllegalArgumentException for text that is not such a period.
         */
        fun parse(text: String): Period {
            val match = pattern.matchEntire(text)
            // Every part of the pattern is optional, so a bare "P" matches and is rejected here.
            // Time parts such as "PT1H" never match.
            require(match != null && text != "P") { "Not an ISO-8601 period: $text" }
            val (years, months, weeks, days) = match.destructured
            // An unmatched group is empty and becomes 0, so "P1Y2M3D" gives 1, 2, 0, 3. A number
            // too large for Int also becomes 0.
            return Period(
                years.toIntOrNull() ?: 0,
                months.toIntOrNull() ?: 0,
                weeks.toIntOrNull() ?: 0,
                days.toIntOrNull() ?: 0
            )
        }
    }
}
