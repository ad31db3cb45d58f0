package co.solvaza.library.objects

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * How a product is shown in a store: its product id, title, price format text, product type
 * ("subs" or "inapp") and whether it is the promoted one.
 */
class IAPItem(
    val item: String = "",
    val title: String = "",
    val format: String = "",
    val type: String = "",
    val isPromoted: Boolean = false,
) {
    /** A one-time product never expires. */
    val isLifetime: Boolean
        get() = type == "inapp"

    companion object {
        /**
         * Parses a JSON array of product entries. Malformed or empty JSON gives an empty list.
         */
        fun parseList(json: String): List<IAPItem> =
            try {
                // Gson returns null for empty input, and orEmpty turns it into an empty list. An
                // entry missing a field keeps the constructor default.
                Gson().fromJson<List<IAPItem>>(json, object : TypeToken<List<IAPItem>>() {}.type).orEmpty()
            } catch (e: Exception) {
                emptyList()
            }
    }
}
