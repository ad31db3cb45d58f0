/*
 * Maps integer payment state codes to constants, with DEFAULT (-1) standing for any unknown code.
 */
package app.billing2

enum class PaymentStateValue(val value: Int) {
    DEFAULT(-1),
    PENDING(0),
    RECEIVED(1),
    FREE_TRIAL(2),
    PENDING_DEFERRED(3);

    companion object {
        /**
         * Searches the constants in order; 2 gives FREE_TRIAL, and 7 gives DEFAULT.
         */
        fun fromValue(value: Int): PaymentStateValue {
            return values().find { it.value == value } ?: DEFAULT
        }
    }
}
