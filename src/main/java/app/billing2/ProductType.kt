package app.billing2

/**
 * Purchase status of a store product, from its first purchase (SkuDetailItem.purchaseStatus).
 */
enum class ProductType {
    Purchased,
    Subscribed,
    Cancelled
}
