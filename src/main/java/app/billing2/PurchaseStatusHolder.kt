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
}
