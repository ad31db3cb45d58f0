/*
 * Shows a full-screen, non-cancelable rating prompt that changes its layout in place as the user
 * acts. A rating of four stars or more runs ratingCallBack and closes. A lower rating set by the
 * user swaps the header image and shows a text field and a send button. Sending stores a flag,
 * posts the stars, date and text to Firestore, then switches to a thanks view.
 */
package com.game.boy.mobile.feature.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.RatingBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.viewModels
import com.game.boy.databinding.DialogRatingBinding
import com.game.boy.mobile.feature.main.MainActivity
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.Firebase
import co.solvaza.library.views.base.CommonBaseDialogFragment as BaseDialogFragment
import gba.game.emulator.metaverse.R
import org.koin.android.ext.android.inject
import storage.KeyValueStorage
import app.utils.setGone
import app.utils.setOnSafeClickListener
import app.utils.setVisible
import viewmodel.DownloadViewModel
import java.util.Date

/**
 * ratingCallBack runs only on the four-star path; dismissCallback runs only from the close and OK
 * buttons, never after that path.
 */
class RatingDialog(private val ratingCallBack: (() -> Unit)? = null, val dismissCallback: (() -> Unit)? = null) :
    BaseDialogFragment<DialogRatingBinding>(DialogRatingBinding::class.java) {

    private val viewModel: DownloadViewModel by viewModels()
    private val preferences: KeyValueStorage by inject()

    override fun initView(savedInstanceState: Bundle?) {
        binding?.apply {
            // Tapping outside the field hides its keyboard; the cast requires the dialog's context
            // to be a MainActivity.
            root.setOnSafeClickListener {
                (context as MainActivity).hideKeyBoard(etRating)
            }
            // Each close control and OK dismiss first, then notify dismissCallback.
            tvClose.setOnSafeClickListener {
                dismiss()
                dismissCallback?.invoke()
            }
            ivClose.setOnSafeClickListener {
                dismiss()
                dismissCallback?.invoke()
            }
            btnOk.setOnSafeClickListener {
                dismiss()
                dismissCallback?.invoke()
            }
            btnSend.setOnSafeClickListener {
                (context as MainActivity).hideKeyBoard(etRating)
                submitFeedback()
            }
            // Four stars or more closes the dialog; a lower rating from the user opens the feedback form
            ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { _, rating, fromUser ->
                if (rating >= 4.0F) {
                    // A rating of four or more set in code also reaches here, because fromUser is
                    // only checked in the else branch.
                    ratingCallBack?.invoke()
                    dismiss()
                } else if (fromUser)
                    showLongRatingLayout()
            }
            // The watcher shares this binding and restyles etRating on every edit.
            etRating.addTextChangedListener(RatingTextWatcher(this))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Back presses and outside taps are ignored, so only the buttons or a high rating close
        // the dialog.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setGravity(Gravity.CENTER)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return dialog
    }

    private fun submitFeedback() {
        binding?.apply {
            // The flag is written before the upload, and add has no listener, so the result of the
            // write is not checked here.
            preferences.putBoolean("PREF_USER_RATING", true)
            val feedbackMap = mutableMapOf<String, Any>()
            // toInt truncates, so 2.5 stars is stored as 2.
            feedbackMap["rating_star"] = ratingBar.rating.toInt()
            // The date is stored as device-locale text rather than a timestamp.
            val currentDate = Date().toLocaleString()
            feedbackMap["date_created"] = currentDate
            feedbackMap["feedback"] = etRating.text.toString()
            Firebase.firestore.collection("user_feedback").add(feedbackMap)

            val params = ivRating.layoutParams as ConstraintLayout.LayoutParams
            // The thanks image is 360 wide by 373 high; ivClose is not hidden and still closes the
            // dialog.
            params.dimensionRatio = "360:373"
            ivRating.setImageResource(R.drawable.img_bg_rating_thanks)
            tvTitle.setGone()
            tvDescription.setGone()
            ratingBar.setGone()
            tvClose.setGone()
            btnSend.setGone()
            etRating.setGone()

            btnOk.setVisible()
        }
    }


    private fun showLongRatingLayout() {
        binding?.apply {
            // The title, rating bar and listener stay active, so raising the rating to four stars
            // or more still closes the dialog.
            val params = ivRating.layoutParams as ConstraintLayout.LayoutParams
            params.dimensionRatio = "360:466"
            ivRating.setImageResource(R.drawable.img_bg_rating_long)
            tvClose.setGone()
            btnSend.setVisible()
            etRating.setVisible()
        }

    }
}
