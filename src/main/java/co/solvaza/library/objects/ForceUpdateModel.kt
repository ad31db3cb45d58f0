package co.solvaza.library.objects

import com.google.gson.Gson

/**
 * The remote force-update rule: whether to prompt, whether the update is required, the versions
 * it applies to (compared as [type] says: "to", "from_to" or "like") and the store url.
 */
class ForceUpdateModel(
    val isShowPopup: Boolean = false,
    val isForceUpdate: Boolean = false,
    val isRequire: Boolean = false,
    val endVersion: Int = 0,
    val type: String = "",
    val version: Int = 0,
    val url: String = "",
) {
    companion object {
        /**
         * Malformed JSON gives a model that asks for no update.
         */
        fun parse(json: String): ForceUpdateModel =
            try {
                // Gson returns null for empty input, and that also yields the default model.
                // Fields missing from the JSON keep these defaults through the no-argument
                // constructor.
                Gson().fromJson(json, ForceUpdateModel::class.java) ?: ForceUpdateModel()
            } catch (e: Exception) {
                ForceUpdateModel()
            }
    }
}
