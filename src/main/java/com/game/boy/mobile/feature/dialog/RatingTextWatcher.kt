/*
 * Restyles the feedback field as the user types: the empty style when no text remains and the
 * filled style otherwise. Only onTextChanged acts.
 */
package com.game.boy.mobile.feature.dialog

import android.text.Editable
import android.text.TextWatcher
import com.game.boy.databinding.DialogRatingBinding
import gba.game.emulator.metaverse.R

class RatingTextWatcher(private val binding: DialogRatingBinding) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        binding.etRating.apply {
            setBackgroundResource(
                if (s.isNullOrEmpty()) {
                    R.drawable.bg_input_rating_empty
                } else {
                    R.drawable.bg_input_rating
                }
            )
        }
    }

    override fun afterTextChanged(s: Editable?) {
    }

}
