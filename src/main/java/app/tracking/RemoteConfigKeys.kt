/*
 * Holds remote-config keys, each paired with a local default value, and exposes them through
 * getters. A few pairs are public properties instead. Because every pair is typed MyPair<String,
 * Any>, whoever reads a value must cast it to the type of its default. The nested JsonListParser
 * turns a JSON array string, such as a list held in one of these string entries, into a list of
 * strings. Empty or unparseable input yields an empty list rather than an exception.
 */
package app.tracking

import app.billing2.RemoteConfigDefaults
import app.billing2.RemoteConfigEmptyDefaults
import app.reload.createGson
import co.solvaza.library.objects.MyPair
import com.google.gson.reflect.TypeToken

object RemoteConfigKeys {
    /**
     * First element is the remote-config key, second the fallback default; Any lets booleans,
     * strings, floats, ints and objects share one type.
     */
    private val isTrackingAdvId: MyPair<String, Any> = MyPair("is_tracking_adv_id", false)

    private val userSegmentName: MyPair<String, Any> = MyPair("user_segment_name", "acmecorp")

    private val isTrackingOrderId: MyPair<String, Any> = MyPair("is_tracking_order_id", false)

    private val threshold: MyPair<String, Any> = MyPair("vulcan_threshold", 0.01f)

    private val listDeviceTest: MyPair<String, Any> = MyPair("list_device_test", "")

    private val listSubsExtra: MyPair<String, Any> = MyPair("list_subs_extra", "")

    /**
     * Public, so callers read it directly rather than through a getter like the private pairs.
     */
    val verifyPurchaseApi: MyPair<String, Any> =
        MyPair("verify_purchase_api", false)

    /**
     * Default here is an object from the billing package rather than a primitive.
     */
    private val verifyParam: MyPair<String, Any> = MyPair("verify_param", RemoteConfigEmptyDefaults)

    private val forceUpdate: MyPair<String, Any> = MyPair("force_update", RemoteConfigDefaults)

    private val adjustJson: MyPair<String, Any> = MyPair("adjust_json", "")

    /**
     * Default is an Int, 2, unlike the boolean and string defaults above.
     */
    val retryAds: MyPair<String, Any> = MyPair("retry_ads", 2)

    fun getAdjustJson(): MyPair<String, Any> {
        return adjustJson
    }

    fun getForceUpdate(): MyPair<String, Any> {
        return forceUpdate
    }

    fun getVerifyParam(): MyPair<String, Any> {
        return verifyParam
    }

    fun getListSubsExtra(): MyPair<String, Any> {
        return listSubsExtra
    }

    fun getListDeviceTest(): MyPair<String, Any> {
        return listDeviceTest
    }

    fun getThreshold(): MyPair<String, Any> {
        return threshold
    }

    fun getIsTrackingAdvId(): MyPair<String, Any> {
        return isTrackingAdvId
    }

    fun getIsTrackingOrderId(): MyPair<String, Any> {
        return isTrackingOrderId
    }

    fun getUserSegmentName(): MyPair<String, Any> {
        return userSegmentName
    }

    object JsonListParser {
        /**
         * Example: "[\"a\",\"b\"]" gives [a, b]; "" gives [].
         */
        fun parseStringList(json: String): ArrayList<String> {
            return try {
                // Empty input is replaced with "[]" so Gson parses an empty array instead of an
                // empty document.
                val jsonStr = when (json.isEmpty()) {
                    true -> "[]"
                    false -> json
                }
                return createGson().fromJson(jsonStr, StringListTypeToken().type)
            } catch (e: Exception) {
                arrayListOf()
            }
        }

        /**
         * Subclassing TypeToken keeps the List<String> generic type at runtime for Gson.
         */
        class StringListTypeToken : TypeToken<List<String>>()
    }
}
