package app.billing2

/**
 * Class check purchase state when user make a purchased
 */
enum class PurchaseStateValue(val value: Int) {
    DEFAULT(-1),
    UNSPECIFIED_STATE(0),
    PURCHASED(1),
    PENDING(2);

    companion object {
        /**
         * Any code outside 0 to 2 yields DEFAULT. For example, fromValue(5) returns DEFAULT.
         */
        fun fromValue(value: Int): PurchaseStateValue {
            return values().find { it.value == value } ?: DEFAULT
        }
    }
}
