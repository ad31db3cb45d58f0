/*
 * Lists the product kinds, each with a name resource, a unit-label resource and a priority number.
 * The trial kinds reuse the unit labels of the matching plain kinds.
 */
package app.subscription

import gba.game.emulator.metaverse.R

enum class ProductType(val displayName: Int, val unitPrice: Int, val priority: Int) {
    LIFE_TIME(R.string.lifetime, R.string.lifetime, 0),
    YEARLY(R.string.yearly, R.string.year, 1),
    HALF_YEAR(R.string.half_year_name, R.string.half_year_unit, 2),
    MONTHLY(R.string.monthly, R.string.month, 3),
    WEEKLY(R.string.weekly, R.string.week, 4),
    /**
     * The trial priorities restart at 0 and overlap with the plain ones, and there is no half-year
     * trial.
     */
    LIFE_TIME_TRIAL(R.string.life_time, R.string.lifetime, 0),
    YEARLY_TRIAL(R.string.yearly_trial, R.string.year, 1),
    MONTHLY_TRIAL(R.string.monthly_trial, R.string.month, 2),
    WEEKLY_TRIAL(R.string.weekly_trial, R.string.week, 3),
    ;
}
