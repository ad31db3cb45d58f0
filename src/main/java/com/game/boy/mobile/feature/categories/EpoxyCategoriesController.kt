/*
 * Renders the category list in a RecyclerView through Epoxy, one SystemItemModel per category
 * followed by exactly one footer. updateListCate stores the new list and schedules a build 160 ms
 * later; buildModels then reads the stored list, so the last list set before the build runs is the
 * one shown. Tapping a category passes its MetaSystemID to the onSystemClick callback given to the
 * constructor.
 */
package com.game.boy.mobile.feature.categories

import app.billing.hasLegacyPurchase
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.systems.CategoryItem
import com.airbnb.epoxy.AsyncEpoxyController
import com.swordfish.lemuroid.lib.library.MetaSystemID
import com.game.boy.mobile.shared.epoxy_games.FooterModel_ as FooterModel
import gba.game.emulator.metaverse.R
import com.game.boy.mobile.shared.epoxy_games.NativeAdItemModel_ as NativeAdModel
import app.ui.systems.SystemItemModel_ as SystemsCarouselModel
import app.tracking.BillingViewModel
import app.tracking.SettingsRepository

class EpoxyCategoriesController(
private val adsManager: SettingsRepository? = null,
private val billingClientManager: BillingViewModel,
private val onSystemClick: (MetaSystemID) -> Unit
) : AsyncEpoxyController() {
private var categories: List<CategoryItem> = emptyList()
var starPositionNativeAdGrid = 1

companion object {
const val UPDATE_DELAY_TIME = 160
}

private fun addCarousel(
id: String,
@StringRes title: Int,
systems: List<CategoryItem>
) {
systems.forEachIndexed { _, system ->
SystemsCarouselModel().apply {
// Ids are built from metaSystemId.name, so a category keeps the same model id across rebuilds.
id("isGrid_${system.metaSystemId.name}")
systemInfo(system)
onSystemClick { system ->
this@EpoxyCategoriesController.onSystemClick(system)
}
}.run {
this@EpoxyCategoriesController.add(this)
}
}
// Integer division: with 1 category 1 / 2 = 0 and no footer is added here; with 3 categories 3 / 2
// = 1, so the footer is added and the count rises to 4.
if (modelCountBuiltSoFar / 2 != 0) {
addFooter()
}
}

private fun addFooter() {
val footerModel = FooterModel()
footerModel.id("Footer")
add(footerModel)
}

private fun addNativeAds(id: Int) {
// No ad model is added without a settings repository or when hasLegacyPurchase is true.
if (adsManager == null) return
if (!billingClientManager.hasLegacyPurchase()) {
add(NativeAdModel().also {
it.id("native$id")
it.adsManager = adsManager
it.billingClientManager = billingClientManager
})
}
}

public override fun buildModels() {
if (this.categories.isNotEmpty()) {
this.addCarousel(
"your_games",
R.string.your_games,
this.categories
)
}
// addCarousel has already added the footer after two or more categories.
if (modelCountBuiltSoFar / 2 == 0)
addFooter()
}

override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
(recyclerView.layoutManager as? LinearLayoutManager)?.setRecycleChildrenOnDetach(true)
}

fun updateListCate(cate: List<CategoryItem>) {
starPositionNativeAdGrid = 1
    categories = cate
    requestDelayedModelBuild(UPDATE_DELAY_TIME)
}
}
