/*
 * Maps integer purchase type codes to names; fromCode returns DEFAULT for any unmatched code, for
 * example 5.
 */
package app.billing2

enum class PurchaseTypeValue(val code: Int) {
    DEFAULT(-1),

    Test(0),

    Promo(1),

    Rewarded(2);


    companion object {
        fun fromCode(value: Int): PurchaseTypeValue {
            for (item in values()) {
                if (item.code == value) return item
            }
            return DEFAULT
        }
    }
}
