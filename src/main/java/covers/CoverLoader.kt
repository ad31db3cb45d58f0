package covers

import android.widget.ImageView
import com.swordfish.lemuroid.lib.library.GameSystem
import com.swordfish.lemuroid.lib.library.metaSystemOf
import com.swordfish.lemuroid.lib.library.db.entity.Game

/**
 * Shows a game's cover: the image of its system, as no cover art is downloaded.
 */
class CoverLoader {
    fun loadCover(game: Game, imageView: ImageView) {
        imageView.setImageResource(metaSystemOf(GameSystem.findById(game.systemId)).imageResId)
    }
}
