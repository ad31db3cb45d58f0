package com.game.boy.mobile.feature.dialog

import androidx.fragment.app.DialogFragment

/**
 * Names the fragment tag the store uses for its error dialog.
 */
class FavoriteDialog : DialogFragment()
