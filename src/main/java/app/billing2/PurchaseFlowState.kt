package app.billing2

import app.tracking.ConfigLoadState

/**
 * Holds the ready flag, billing state, step statuses and restoring flag
 * of a purchase flow.
 */
class PurchaseFlowState {
    var ready: Boolean = false
    var billingState: ConfigLoadState = ConfigLoadState.START
    /**
     * Each instance owns its own holder, whose retry counter starts at 0.
     */
    var stages: PurchaseStatusHolder = PurchaseStatusHolder()
    var restoring: Boolean = false
}
