/*
 * Holds one security entry read by Gson, whose JSON keys are fixed by SerializedName, so renaming
 * a property keeps the same wire format.
 */
package app.security

import com.google.errorprone.annotations.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SecurityData(
    @SerializedName("security")
    val security: List<String>,
    @SerializedName("isActive")
    val isActive:Boolean = true,
    @SerializedName("typeProcess")
    val typeProcess:String,
    @SerializedName("title")
    val title:String?,
    @SerializedName("content")
    val content:String?
)
