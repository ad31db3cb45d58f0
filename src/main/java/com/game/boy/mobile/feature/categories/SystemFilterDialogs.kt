package com.game.boy.mobile.feature.categories

import androidx.navigation.NavDirections

/**
 * The navigation from a system to the list of its games.
 */
object SystemFilterDialogs {
    /**
     * Passes the extensions and screen unchanged to the games action; screen may be null.
     */
    fun create(extensions: Array<String>, screen: String?): NavDirections =
        CategoriesDirections.toGamesAction(extensions, screen)
}
