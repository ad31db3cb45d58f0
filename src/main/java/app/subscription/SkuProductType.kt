/*
 * Maps a SKU to a ProductType by checking for substrings in its product id. The id is first split
 * on "trial", and each branch then tests the duration keywords in a fixed order. It returns null
 * when no keyword matches.
 */
package app.subscription

import co.solvaza.library.objects.SkuInfo

fun SkuInfo.getProductType(): ProductType? =
    sku.skuDetails.productId.let {
        when {
            it.contains("trial") -> when {
                it.contains("lifetime") -> ProductType.LIFE_TIME_TRIAL
                // "halfyear" must be tested before "year" because it contains it. A half-year
                // trial id maps to the plain HALF_YEAR. For example, "pro_yearly_trial" skips
                // "halfyear" and gives YEARLY_TRIAL.
                it.contains("halfyear") -> ProductType.HALF_YEAR
                it.contains("year") -> ProductType.YEARLY_TRIAL
                it.contains("month") -> ProductType.MONTHLY_TRIAL
                it.contains("week") -> ProductType.WEEKLY_TRIAL
                else -> null
            }

            else -> when {
                it.contains("lifetime") -> ProductType.LIFE_TIME
                it.contains("halfyear") -> ProductType.HALF_YEAR
                it.contains("year") -> ProductType.YEARLY
                it.contains("month") -> ProductType.MONTHLY
                it.contains("week") -> ProductType.WEEKLY
                else -> null
            }
        }
    }
