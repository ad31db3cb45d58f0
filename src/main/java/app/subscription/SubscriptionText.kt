/*
 * Builds the subscription terms text for a TextView. It picks the first weekly, monthly and
 * lifetime SKU from the list by product id. Their names come from getProductType display names,
 * and for weekly a price sentence is built, with the trial length formatted by formatDuration.
 * Everything is then filled, in order, into the subscription_term_2 template.
 */
package app.subscription

import android.widget.TextView
import app.billing.freeTrialPeriod
import app.billing.priceCurrencyCode
import app.reload.toSpanned
import co.solvaza.library.objects.SkuInfo
import gba.game.emulator.metaverse.R

fun TextView.setSubscriptionText(
    list: List<SkuInfo>
) {
    // The matching is case sensitive, and an absent product leaves its name and weekly term as
    // empty strings.
    val weekly = list.firstOrNull { it.sku.skuDetails.productId.contains("weekly") }
    val monthly = list.firstOrNull { it.sku.skuDetails.productId.contains("monthly") }
    val lifeTime = list.firstOrNull {
        it.sku.skuDetails.productId.contains(
            "lifetime"
        )
    }

    // Declared var so the trial suffix can be appended below.
    var weeklyName = weekly?.getProductType()?.let {
        context.getString(it.displayName)
    } ?: ""

    val monthlyName = monthly?.getProductType()?.let {
        context.getString(it.displayName)
    } ?: ""

    val lifetimeName = lifeTime?.getProductType()?.let {
        context.getString(it.displayName)
    } ?: ""

    val weeklyTerm = weekly?.let {
        with(it) {
            // The trial wording needs both the trial flag and a non-empty trial period. It fills
            // sub_term_des with the trial duration, currency, price and the lowercased week label.
            // Otherwise sub_term_des_2 receives the last three only.
            if (isTrial && trialPeriod.isNotEmpty()) {
                weeklyName += " ${context.getString(R.string.trial)}"
                String.format(
                    context.getString(R.string.sub_term_des),
                    sku.skuDetails.freeTrialPeriod
                        .formatDuration(resources, isHavePluralSuffix = true),
                    sku.skuDetails.priceCurrencyCode,
                    formattedPrice,
                    context.getString(R.string.week).lowercase()
                )
            } else {
                String.format(
                    context.getString(R.string.sub_term_des_2),
                    sku.skuDetails.priceCurrencyCode,
                    formattedPrice,
                    context.getString(R.string.week).lowercase()
                )
            }
        }
    } ?: ""

    // The template goes through toSpanned and back to a plain String before formatting. It takes
    // eight arguments, in order: weekly name and term, then currency code and price after each of
    // the monthly and lifetime names.
    text = String.format(
        context.getString(R.string.subscription_term_2).toSpanned().toString(),
        weeklyName,
        weeklyTerm,
        monthlyName,
        monthly?.sku?.skuDetails?.priceCurrencyCode,
        monthly?.formattedPrice,
        lifetimeName,
        lifeTime?.sku?.skuDetails?.priceCurrencyCode,
        lifeTime?.formattedPrice
    )
}
