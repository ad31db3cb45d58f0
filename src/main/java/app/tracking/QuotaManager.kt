package app.tracking

import android.content.Context

/**
 * Holds the usage quotas of the app and the action run when one of them is reached.
 */
class QuotaManager(
    val context: Context,
    val isEnabled: Boolean,
    val quotas: List<QuotaInfo>,
    val onQuotaReached: (type: String) -> Unit
)
