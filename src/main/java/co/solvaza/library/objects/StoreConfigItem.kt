package co.solvaza.library.objects

import app.base.BaseApplication
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * One store entry of the store-config JSON: its name, the name used in tracking, the product ids
 * it shows in order, its type ("direct" or "store") and whether it is enabled.
 */
class StoreConfigItem(
    val name: String = "",
    val trackingName: String = "",
    val items: List<String> = emptyList(),
    val type: String = "",
    val enabled: Boolean = false,
) {
    companion object {
        /**
         * Used when no enabled entry of the asked type exists, and as parse's default name.
         */
        private const val DEFAULT_STORE_NAME = "ZennoTo1"

        fun getDefaultStoreName(): String = DEFAULT_STORE_NAME

        /**
         * The direct store's entry in the app's store config (the enabled one of type "direct"),
         * which the screens selling at launch, on onboarding and to remove ads show.
         */
        fun directStoreName(): String = nameOfType("direct")

        /** The store screen's entry in the app's store config (the enabled one of type "store"). */
        fun storeName(): String = nameOfType("store")

        /**
         * Parses the config again on every call. The first enabled entry of the type wins, and
         * later entries of that type are ignored. No match, or empty or malformed config, gives
         * the default name.
         */
        private fun nameOfType(type: String): String =
            parseList(BaseApplication.getInstance().getStoreConfigJson())
                .firstOrNull { it.type == type && it.enabled }?.name ?: DEFAULT_STORE_NAME

        /**
         * Parses a JSON array of store entries. Malformed or empty JSON gives an empty list.
         */
        fun parseList(json: String): List<StoreConfigItem> =
            try {
                // Gson returns null for empty input, and orEmpty makes that an empty list, so name
                // lookups fall back to the default.
                Gson().fromJson<List<StoreConfigItem>>(json, object : TypeToken<List<StoreConfigItem>>() {}.type)
                    .orEmpty()
            } catch (e: Exception) {
                emptyList()
            }

        /**
         * The entry named storeName in a JSON array of store entries, or null when there is none.
         */
        fun parse(json: String, storeName: String = DEFAULT_STORE_NAME): StoreConfigItem? =
            parseList(json).firstOrNull { it.name == storeName }
    }
}
