package display

import android.content.Context
import android.util.TypedValue

/**
 * Unit conversions for sizing views in code.
 */
object DisplayUtils {
    fun dpToPx(dp: Float, context: Context): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
}
