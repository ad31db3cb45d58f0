/*
 * Holds the six ad unit ids read from a remote JSON object, with each JSON key mapped to a field
 * by its SerializedName annotation. parse turns a JSON string into an instance, or returns null
 * after logging and recording any exception. equals and hashCode both use all six fields, so two
 * instances parsed from the same values compare equal and hash alike.
 */
package app.ads

import android.util.Log
import app.reload.createGson
import app.reload.recordError
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

class AdsConfigIds(
    @SerializedName("inter_ads_id")
    val interAdsId: String,

    @SerializedName("open_ads_id")
    val openAdsId: String,

    @SerializedName("banner_ads_id")
    private val bannerAdsId: String,

    @SerializedName("native_ads_id")
    val nativeAdsId: String,

    @SerializedName("splash_inter_ads_id")
    val splashInterAdsId: String,

    @SerializedName("banner_refresh_30s_id")
    val bannerRefresh30sId: String,

    ) {
    companion object {
        fun parse(json: String): AdsConfigIds? {
            return try {
                // Gson returns null for an empty string, so parse("") yields null without logging
                // or recording an error.
                createGson().fromJson(json, object : TypeToken<AdsConfigIds>() {}.type) as AdsConfigIds?
            } catch (e: Exception) {
                Log.d("DQC", "getAdsIdString: ${e.message}")
                recordError(e)
                null
            }
        }
    }

    /**
     * Compares fields in the same order that hashCode combines them, which keeps equal objects at
     * equal hashes.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AdsConfigIds) return false

        if (interAdsId != other.interAdsId) return false
        if (openAdsId != other.openAdsId) return false
        if (bannerAdsId != other.bannerAdsId) return false
        if (nativeAdsId != other.nativeAdsId) return false
        if (splashInterAdsId != other.splashInterAdsId) return false
        if (bannerRefresh30sId != other.bannerRefresh30sId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = interAdsId.hashCode()
        result = 31 * result + openAdsId.hashCode()
        result = 31 * result + bannerAdsId.hashCode()
        result = 31 * result + nativeAdsId.hashCode()
        result = 31 * result + splashInterAdsId.hashCode()
        result = 31 * result + bannerRefresh30sId.hashCode()
        return result
    }

    override fun toString(): String {
        return "AdsConfigId(interAdsId=$interAdsId, openAdsId=$openAdsId, bannerAdsId=$bannerAdsId, nativeAdsId=$nativeAdsId, splashInterAdsId=$splashInterAdsId, bannerRefresh30sId=$bannerRefresh30sId)"
    }
}
