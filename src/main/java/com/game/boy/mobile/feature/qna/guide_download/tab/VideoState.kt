package com.game.boy.mobile.feature.qna.guide_download.tab

import com.game.boy.databinding.ActivityPlayVideoBinding
import com.game.boy.utils.CustomTextureView
import gba.game.emulator.metaverse.R

/**
 * Shows the play button again when the video reaches its end.
 */
class VideoState(private val binding: ActivityPlayVideoBinding) : CustomTextureView.CompletionCallback {
    /**
     * Only the icon changes; the video is not restarted here.
     */
    override fun onComplete() {
        binding.ivPlay.setBackgroundResource(R.drawable.ic_play)
    }
}
