/*
 * Enumerates three ad suppliers, whose names VulcanAdsFail and VulcanShowAdsResult send as
 * supplier.
 */
package app.billing2

enum class AdsSupplier {
    ADMOB,
    MAX,
    UNITY;
}
