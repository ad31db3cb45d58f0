package app.ui.systems

import android.content.Context
import com.swordfish.lemuroid.lib.library.MetaSystemID

/**
 * One entry of the categories grid: a system family and how many games the library holds for it.
 */
data class CategoryItem(val metaSystemId: MetaSystemID, val count: Int) {
    val systemId: MetaSystemID get() = metaSystemId

    val details: Int get() = count

    /**
     * Resolved on each call, so the name follows the given context's current locale.
     */
    fun displayName(context: Context): String = context.getString(metaSystemId.titleResId)
}
