package app.billing2

import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds the status of the purchase check steps.
 */
class PurchaseStatusHolder(
    var connect: LoadStatus = LoadStatus.START,
    var product: LoadStatus = LoadStatus.START,
    var purchase: LoadStatus = LoadStatus.START
) {
    /**
     * AtomicInteger keeps increments from several threads from being lost. Starts at 0.
     */
    val retryCounter = AtomicInteger(0)

    fun connectStage(): LoadStatus = connect
    fun productStage(): LoadStatus = product
    fun purchaseStage(): LoadStatus = purchase
    fun connectionStatus(): LoadStatus = connect
    fun productStatus(): LoadStatus = product
    fun purchaseStatus(): LoadStatus = purchase

    /**
     * Writes the status into the step it belongs to: product or purchase loading, otherwise the
     * connection.
     */
    fun setLoadStatus(status: LoadStatus) {
        when (status) {
            LoadStatus.LOAD_PRODUCT_FAIL, LoadStatus.LOAD_PRODUCT_SUCCESS -> product = status
            LoadStatus.LOAD_PURCHASE_FAIL, LoadStatus.LOAD_PURCHASE_SUCCESS, LoadStatus.LOAD_FAIL -> purchase = status
            else -> connect = status
        }
    }
}
