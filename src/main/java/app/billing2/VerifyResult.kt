/*
 * Mutable holder for one verification outcome; each constructor fills a different set of fields
 * and leaves the rest at START or DEFAULT.
 */
package app.billing2

/**
 * Class check status purchase
 */
class VerifyResult {
    var verifyStatus: VerifyStatus = VerifyStatus.VERIFY_START
    /**
     * No constructor sets this, so it stays START until assigned directly.
     */
    var connectStep = LoadStatus.START
    var paymentState: PaymentStateValue = PaymentStateValue.DEFAULT
    var purchaseState: PurchaseStateValue = PurchaseStateValue.DEFAULT
    var purchaseType: PurchaseTypeValue = PurchaseTypeValue.DEFAULT
    /**
     * Empty only after the no-argument constructor; the others set it, with Error as their
     * default.
     */
    var result: String = ""

    constructor()

    /**
     * Sets every status field; result falls back to Error when omitted.
     */
    constructor(
        verifyStatus: VerifyStatus,
        paymentState: PaymentStateValue = PaymentStateValue.DEFAULT,
        purchaseState: PurchaseStateValue = PurchaseStateValue.DEFAULT,
        purchaseType: PurchaseTypeValue = PurchaseTypeValue.DEFAULT,
        result: String = "Error"
    ) {
        this.verifyStatus = verifyStatus
        this.paymentState = paymentState
        this.purchaseType = purchaseType
        this.purchaseState = purchaseState
        this.result = result
    }

    /**
     * Leaves payment, purchase and type at DEFAULT.
     */
    constructor(verifyStatus: VerifyStatus, result: String = "Error") {
        this.verifyStatus = verifyStatus
        this.result = result
    }

    /**
     * Keeps verifyStatus at VERIFY_START and sets only the text.
     */
    constructor(result: String) {
        this.result = result
    }

    fun result(): String = result
    /**
     * verifyStatus() and getStatus() read the same field.
     */
    fun verifyStatus(): VerifyStatus = verifyStatus
    fun getStatus(): VerifyStatus = verifyStatus
}
