package qa

import android.app.Activity
import androidx.annotation.DrawableRes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

object IconMapper {
    /**
     * A press on the button showing iconRes is handled once its icon is on screen (the first
     * value of iconFlow) and while the activity is not finishing.
     */
    suspend fun shouldHandleIcon(activity: Activity, @DrawableRes iconRes: Int, iconFlow: Flow<Unit>): Boolean {
        iconFlow.first()
        return iconRes != 0 && !activity.isFinishing
    }
}
