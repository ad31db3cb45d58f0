/*
 * Value holder for a quota type, its limit and an optional reset pattern. Equality, hashing and
 * text are written out by hand over all three fields.
 */
package app.tracking

class QuotaInfo(
    val type: String,
    val limitation: Int,
    val quotaResetPattern: String?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is QuotaInfo) return false

        if (type != other.type) return false
        if (limitation != other.limitation) return false
        if (quotaResetPattern != other.quotaResetPattern) return false

        return true
    }

    /**
     * Combines fields with the multiplier 31 and hashes a null reset pattern as 0, matching
     * equals, which compares all three fields.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + limitation.hashCode()
        result = 31 * result + (quotaResetPattern?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "QuotaInfo(type=$type, limitation=$limitation, quotaResetPattern=$quotaResetPattern)"
    }

}
