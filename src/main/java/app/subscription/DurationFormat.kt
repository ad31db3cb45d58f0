/*
 * Turns a period string into readable text. The string is parsed with Period.parse, and its days,
 * weeks, months and years are appended in that order, each as a count, the separator and a unit
 * word from string resources. Units with a zero count are skipped. An empty input is returned
 * unchanged, and a parse failure returns an empty string.
 */
package app.subscription

import android.content.res.Resources
import app.reload.recordError
import app.time.Period
import gba.game.emulator.metaverse.R

fun String.formatDuration(
    resources: Resources,
    separation: String = " ",
    isHavePluralSuffix: Boolean = true
): String =
    if (isNotEmpty()) {
        // Any exception from parsing or from looking up a resource ends up in the catch below.
        try {
            val period = Period.parse(this)
            var result = ""
            period.days().also {
                if (it != 0) {
                    // A count of 1 always uses the singular word. Any other count uses the plural
                    // only when isHavePluralSuffix is true. For example, 3 with the default
                    // separator gives "3 " followed by text_days.
                    result += (if (it == 1) "$it$separation" + resources.getString(R.string.text_day) else "$it$separation" +
                            resources.getString(
                                if (isHavePluralSuffix) {
                                    R.string.text_days
                                } else R.string.text_day
                            ))
                }
            }
            period.weeks().also {
                if (it != 0) {
                    result += (if (it == 1) "$it$separation" + resources.getString(R.string.text_week) else "$it$separation" +
                            resources.getString(
                                if (isHavePluralSuffix) {
                                    R.string.text_weeks
                                } else R.string.text_week
                            ))
                }
            }
            period.months().also {
                if (it != 0) {
                    result += (if (it == 1) "$it$separation" + resources.getString(R.string.text_month) else "$it$separation" +
                            resources.getString(
                                if (isHavePluralSuffix) {
                                    R.string.text_months
                                } else R.string.text_month
                            ))
                }
            }
            period.years().also {
                if (it != 0) {
                    result += (if (it == 1) "$it$separation" + resources.getString(R.string.text_year) else "$it$separation" +
                            resources.getString(
                                if (isHavePluralSuffix) {
                                    R.string.text_years
                                } else R.string.text_year
                            ))
                }
            }
            // Only whitespace at the two ends is trimmed, and the unit parts are joined with no
            // separator added between them.
            result.trim()
        } catch (exception: Exception) {
            // The error is recorded and the caller gets an empty string, not an exception.
            recordError(exception)
            ""
        }
    } else this
