package com.game.boy.mobile.feature.dialog

import app.billing.formattedPrice
import app.billing.priceCurrencyCode
import app.billing.priceMicros
import app.remoteconfig.Analytics
import app.remoteconfig.AnalyticsScreen
import app.remoteconfig.ExperimentConfig
import com.android.billingclient.api.ProductDetails

/** The names the remove-ads offer reports under. */
fun Analytics.screenShownEvent() = removeAdsImpr
/**
 * These give call forms to properties read elsewhere.
 */
fun Analytics.purchaseClickEvent() = dsItemClick
fun AnalyticsScreen.screenParam() = pageName
fun AnalyticsScreen.productParam() = itemName
fun AnalyticsScreen.conditionParam() = dsCondition
fun ExperimentConfig.limitSkuRemoveAds() = limitSkuRemoveAds

/**
 * Delegates to app.reload.isNull with this as the value.
 */
fun Any?.isNull(): Boolean = app.reload.isNull(this)

/** A product's price as the store shows it, its amount in micros, and its currency. */
fun formatPrice(details: ProductDetails): String = details.formattedPrice
/**
 * 1,000,000 micros make one currency unit, so 1.99 is 1990000.
 */
fun ProductDetails.getPriceMicros(): Long = priceMicros
fun ProductDetails.getPriceCurrencyCode(): String = priceCurrencyCode
