/*
 * Shows an error detail passed in through an Intent extra and closes itself when the close button
 * is tapped. The companion's launch puts the message under EXTRA_MESSAGE_DETAIL, and onViewReady
 * reads it back from the same key. start only forwards to launch.
 */
package com.game.boy.mobile.feature

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import com.game.boy.databinding.ActivityExceptionBinding
import co.solvaza.library.views.base.CommonBaseActivity as BaseActivity
import viewmodel.DownloadViewModel
import app.utils.setOnSafeClickListener as onClick

class ExceptionActivity :
    BaseActivity<ActivityExceptionBinding>(ActivityExceptionBinding::class.java) {

        override fun onViewReady(savedInstanceState: Bundle?) {
            val binding = requireBinding()
            // A null message, which launch accepts, comes back as null here and leaves text2
            // blank.
            val messageDetail = intent.getStringExtra(EXTRA_MESSAGE_DETAIL)
            binding.text2.text=messageDetail
            binding.btnClose.onClick {
                finish()
            }
        }

    /**
     * Hands the base class the activity-scoped view model, created lazily on first access through
     * viewModels().
     */
    override fun createViewModel(): DownloadViewModel {
        return viewModel
    }

    private val viewModel: DownloadViewModel by viewModels()

    companion object Launcher {
            private const val EXTRA_MESSAGE_DETAIL = "EXTRA_MESSAGE_DETAIL"

            fun start(activity: Activity, message: String?) = launch(activity, message)

            fun launch(activity: Activity, message: String?) {
                val intent = Intent(activity, ExceptionActivity::class.java)
                intent.putExtra(EXTRA_MESSAGE_DETAIL, message)
                activity.startActivity(intent)
            }
    }
}
