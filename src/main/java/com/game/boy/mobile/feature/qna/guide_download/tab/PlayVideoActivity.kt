/*
 * Plays a bundled raw video resource with a play/pause button, a seek bar that runs from 0 to
 * 1000, and elapsed and total time labels. The resource id comes from the "ID_VIDEO" extra,
 * falling back to a default tutorial clip. Once the player is prepared, onPrepared stores the
 * duration in a shared field, shows the pause icon and starts a handler loop that redraws the seek
 * bar and elapsed time about every 10 ms while the view is playing. Dragging the seek bar pauses
 * playback and cancels that loop, seeks as the thumb moves and seeks once more on release. After
 * preparation the texture is scaled to letterbox the video.
 */
package com.game.boy.mobile.feature.qna.guide_download.tab

import android.graphics.Matrix
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.WindowManager
import android.widget.SeekBar

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatDelegate

import com.game.boy.databinding.ActivityPlayVideoBinding
import com.game.boy.utils.CustomTextureView
import com.google.android.material.elevation.SurfaceColors
import co.solvaza.library.views.base.CommonBaseActivity as BaseActivity

import gba.game.emulator.metaverse.R

import java.lang.ref.WeakReference

import kotlin.math.roundToInt

import viewmodel.DownloadViewModel

import app.utils.setOnSafeClickListener as doOnClick

class PlayVideoActivity : BaseActivity<ActivityPlayVideoBinding>(ActivityPlayVideoBinding::class.java) {

    /**
     * Video length in milliseconds, set in onPrepared. Every seek bar mapping uses it as duration
     * * progress / 1000.
     */
    private var duration = 0f
    private val downloadViewModel: DownloadViewModel by viewModels()
    private val handler = VideoHandler(this)

    /**
     * Read once, at its first use in setupViews. The default applies only when the intent has no
     * extras at all.
     */
    private val videoId: Int by lazy {
        intent.extras?.getInt("ID_VIDEO") ?: R.raw.tutorial_download
    }

    override fun getViewModel(): DownloadViewModel = downloadViewModel

    // ---------- Video Handler ----------
    private class VideoHandler(activity: PlayVideoActivity) : Handler() {
        /**
         * The activity is held weakly so that queued messages don't keep it alive after it
         * finishes. Once it has been collected, handleMessage returns without reposting.
         */
        private val activityRef = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            val activity = activityRef.get() ?: return
            activity.updateProgress()
            if (activity.binding.videoView.isPlaying()) {
                // The loop reposts only while playing, so it stops by itself on pause or
                // completion. What-code 1 is the only one used, so removeMessages(1) anywhere else
                // cancels the loop.
                sendEmptyMessageDelayed(1, 10)
            }
        }
    }

    // ---------- UI Management ----------
    private fun setupViews() = with(binding) {
        ivPlay.setBackgroundResource(R.drawable.ic_play)
        // Builds an android.resource URI from the package name and the raw resource id.
        videoView.setVideoPath(Uri.parse("android.resource://$packageName/${videoId}"))
        videoView.setVideoViewCallback(object : CustomTextureView.VideoViewCallback {
            override fun onVideoPrepared(mp: MediaPlayer) {
                onPrepared(mp)
            }

            override fun onVideoComplete() {
                // The refresh loop has already stopped because isPlaying is false, so this only
                // rewinds the video and resets the icon.
                videoView.seekTo(0)
                ivPlay.setBackgroundResource(R.drawable.ic_play)
            }
        })
        videoView.setVideoState(VideoState(this@with))

        sbTimeline.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // seekTo ignores changes that don't come from the user, so updateProgress setting
                // the bar's progress doesn't trigger seeks back into the player.
                seekTo(progress, fromUser)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                pauseVideo()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Playback is not resumed on release, so the icon stays on play until the user
                // taps it.
                seekToProgress(seekBar)
            }
        })

        ivPlay.doOnClick {
            if (videoView.isPlaying()) {
                ivPlay.setBackgroundResource(R.drawable.ic_play)
                handler.removeMessages(1)
                videoView.pause()
            } else {
                ivPlay.setBackgroundResource(R.drawable.ic_pause)
                videoView.start()
                handler.sendEmptyMessage(1)
            }
        }

        // Tapping the video itself toggles playback exactly like the play button.
        videoView.doOnClick {
            if (videoView.isPlaying()) {
                ivPlay.setBackgroundResource(R.drawable.ic_play)
                handler.removeMessages(1)
                videoView.pause()
            } else {
                ivPlay.setBackgroundResource(R.drawable.ic_pause)
                videoView.start()
                handler.sendEmptyMessage(1)
            }
        }

        ivClose.doOnClick { finish() }
    }

    private fun seekTo(progress: Int, fromUser: Boolean) {
        if (fromUser) {
            with(binding) {
                // For example, a duration of 120000 ms and progress 250 give a seek to 30000 ms
                // and the label "00:30".
                videoView.seekTo((duration * progress / 1000L).roundToInt())
                tvCurrentTime.text = formatTime((duration * progress / 1000L).toLong())
            }
        }
    }

    private fun pauseVideo() {
        handler.removeMessages(1)
        with(binding) {
            videoView.pause()
            ivPlay.setBackgroundResource(R.drawable.ic_play)
        }
    }

    private fun seekToProgress(seekView: SeekBar) = with(binding) {
        val targetTime = (duration * seekView.progress / 1000L).toInt()
        videoView.seekTo(targetTime)
    }

    private fun onPrepared(mp: MediaPlayer) = with(binding) {
        ivPlay.setBackgroundResource(R.drawable.ic_pause)
        handler.sendEmptyMessage(1)
        duration = mp.duration.toFloat()
        tvTotalTime.text = formatTime(mp.duration.toLong())
        tvCurrentTime.text = formatTime(0)
        // Posting defers the scaling to a later main-thread pass instead of running it inside the
        // prepare callback.
        Handler(mainLooper).post { applyVideoScale(mp) }
    }

    private fun updateProgress() = with(binding) {
        val currentPosition = videoView.getCurrentPosition()
        // For example, position 30000 of 120000 gives 0.25 * 1000 = 250 on the seek bar.
        val progress = ((currentPosition / duration) * 1000L).toInt()
        sbTimeline.progress = progress
        tvCurrentTime.text = formatTime(currentPosition.toLong())
    }

    private fun formatTime(timeInMillis: Long): String {
        // For example, 75500 ms truncates to 75 s, which formats as "01:15".
        val totalSeconds = (timeInMillis / 1000).toInt()
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    private fun applyVideoScale(mp: MediaPlayer) {
        // MediaPlayer throws IllegalStateException when queried in an invalid state. In that case
        // the scaling is simply skipped.
        try {
            val videoWidth = mp.videoWidth
            val videoHeight = mp.videoHeight
            applyVideoScale(videoWidth, videoHeight)
        } catch (e: IllegalStateException) {
        }
    }

    // Fits the video inside the view, keeping its aspect ratio, and centers it
    private fun applyVideoScale(videoWidth: Int, videoHeight: Int) = with(binding) {
        val viewWidth = videoView.width
        val viewHeight = videoView.height
        val videoRatio = videoHeight.toDouble() / videoWidth

        val targetWidth: Int
        val targetHeight: Int

        // For example, a 1080x1920 view with a 1920x1080 video gives a ratio of 0.5625. Then 607 <
        // 1920, so the target is 1080x607 with dy = 656.
        if (viewHeight > (viewWidth * videoRatio).toInt()) {
            targetWidth = viewWidth
            targetHeight = (viewWidth * videoRatio).toInt()
        } else {
            targetWidth = (viewHeight / videoRatio).toInt()
            targetHeight = viewHeight
        }

        // TextureView stretches its content to the view size, so the scales are fractions of the
        // view: 1.0 and about 0.316 in the example above.
        val scalex = targetWidth.toFloat() / viewWidth
        val scaley = targetHeight.toFloat() / viewHeight
        val dx = (viewWidth - targetWidth) / 2
        val dy = (viewHeight - targetHeight) / 2

        val matrix = Matrix()
        videoView.getTransform(matrix)
        // setScale overwrites the transform that getTransform just loaded, so the matrix is
        // rebuilt from only this scale and translation.
        matrix.setScale(scalex, scaley)
        matrix.postTranslate(dx.toFloat(), dy.toFloat())
        videoView.setTransform(matrix)
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Forces dark mode for this activity, whatever the app-wide setting is.
        delegate.setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.navigationBarColor = SurfaceColors.SURFACE_2.getColor(this)
        window.statusBarColor = SurfaceColors.SURFACE_2.getColor(this)
        setupViews()
    }

    override fun onPause() {
        super.onPause()
        with(binding) {
            // Only playback that is running gets paused. Nothing resumes it later, so the user has
            // to tap play again.
            if (videoView.isPlaying()) {
                ivPlay.setBackgroundResource(R.drawable.ic_play)
                handler.removeMessages(1)
                videoView.pause()
            }
        }
    }
}
