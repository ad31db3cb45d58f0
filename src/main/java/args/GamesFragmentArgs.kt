package args

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Arguments of GamesFragment, as CategoriesDirections.SystemsToGamesAction puts them: the system
 * ids whose games are listed and the screen title.
 */
data class GamesFragmentArgs(val queries: Array<String>, val title: String?) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): GamesFragmentArgs = GamesFragmentArgs(
            bundle.getStringArray("system_ids") ?: emptyArray(),
            bundle.getString("system_name")
        )
    }
}
