/*
 * Pairs a QuotaInfo with a stored time string and a usage count, and treats two instances as equal
 * only when all three values match.
 */
package app.tracking

class StoredQuotaData(
    private val quotaInfo: QuotaInfo,
    var storedTime: String? = null,
    var storedUsage: Int = 0
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StoredQuotaData) return false

        if (quotaInfo != other.quotaInfo) return false
        if (storedTime != other.storedTime) return false
        if (storedUsage != other.storedUsage) return false

        return true
    }

    /**
     * Mixes the three fields with multiply-by-31; a null storedTime counts as 0, which keeps the
     * hash consistent with equals.
     */
    override fun hashCode(): Int {
        var result = quotaInfo.hashCode()
        result = 31 * result + (storedTime?.hashCode() ?: 0)
        result = 31 * result + storedUsage.hashCode()
        return result
    }

    override fun toString(): String {
        return "StoredQuotaData(quotaInfo=$quotaInfo, storedTime=$storedTime, storedUsage=$storedUsage)"
    }
}
