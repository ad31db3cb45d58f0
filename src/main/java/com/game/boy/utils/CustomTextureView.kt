/*
 * Plays a video from a URI onto this view's SurfaceTexture through one MediaPlayer, acting as both
 * its own surface listener and player listener. Playback waits for the texture:
 * onSurfaceTextureAvailable wraps it in a Surface and calls prepare, which resets the player,
 * binds the surface and the source, and prepares asynchronously. onPrepared then notifies the
 * VideoCallback and starts playback. setVideoPath also calls prepare, but that does nothing until
 * a surface exists. Destroying the texture releases the player and the Surface, and the next
 * prepare builds a new player.
 */
package com.game.boy.utils

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.Surface
import android.view.TextureView

/**
 * The constructor requires a non-null AttributeSet, so this view is only built with attributes, as
 * during layout inflation.
 */
class CustomTextureView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet,
    defStyleAttr: Int = 0
) : TextureView(context, attributeSet, defStyleAttr),
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnVideoSizeChangedListener,
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnInfoListener,
    TextureView.SurfaceTextureListener {

    var surface: Surface? = null
    private var player: MediaPlayer? = null
    private var videoUri: Uri? = null
    private var videoCallback: VideoCallback? = null
    private var completionListener: CompletionCallback? = null
    private var prepared = false
    private var needReset = false
    private var buffering = false
    private val TAG: String = "CustomTextureView"

    private var resumePosition = -1
    /**
     * Maximum music-stream volume, used as the divisor that turns movieVolume into the 0..1 scale
     * that setVolume takes.
     */
    private var maxVolume: Float = 0f
    var bgVolume: Float = 0f
    var movieVolume: Float = 0f

    init {
        val audioManager: AudioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        bgVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat()
        maxVolume = bgVolume
        movieVolume = bgVolume

        surfaceTextureListener = this
        // A non-opaque view lets whatever lies beneath it show through wherever no frame has been
        // drawn yet.
        isOpaque = false;
        createPlayer()
    }

    private fun createPlayer() {
        player = MediaPlayer()
    }

    fun getCurrentPosition(): Int {
        return player?.currentPosition ?: 0
    }

    fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }

    private fun prepare() {
        needReset = false
        // With no Surface there is nothing to render to; onSurfaceTextureAvailable calls prepare
        // again once one exists.
        if (surface == null) return

        if (player == null) createPlayer()

        try {
            // reset returns the player to its idle state, so a new surface and data source can be
            // set even after an earlier one.
            this.player?.reset()
            this.player?.setSurface(surface)
            // With no URI the data source stays unset, so prepareAsync throws
            // IllegalStateException and the catch below prints it.
            videoUri?.let {
                this.player?.setDataSource(context, it)
            }

            this.player?.setOnPreparedListener(this)
            this.player?.setOnCompletionListener(this)
            this.player?.setOnErrorListener(this)
            this.player?.setOnVideoSizeChangedListener(this)
            this.player?.setScreenOnWhilePlaying(true)
            this.player?.setOnBufferingUpdateListener(this)
            this.player?.setOnInfoListener(this)
            this.player?.setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build()
            )
            // When playback ends, this rewinds to the start and notifies completionListener.
            this.player?.setOnCompletionListener { mp ->
                mp?.seekTo(0)
                completionListener?.onComplete()
            }

            this.player?.setOnSeekCompleteListener { mp ->

            }
            // Scales the volume to 0..1: with a stream maximum of 15 and movieVolume 7.5, both
            // channels get 0.5, while the defaults give 1.0.
            this.player?.setVolume(movieVolume / maxVolume, movieVolume / maxVolume)
            // Returns at once; onPrepared runs later and starts playback.
            this.player?.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun pausePlayback() {
        if (player?.isPlaying == true) {
            // The player is non-null here because isPlaying returned true; its position is saved
            // before pausing.
            resumePosition = player!!.currentPosition
            player!!.pause()
        }
    }

    fun releasePlayer() {
        player?.let {
            // The surface is detached before release, and player is set to null so later calls do
            // nothing until prepare builds a new one.
            it.setSurface(null)
            it.release()
            player = null
            resumePosition = -1
        }
    }

    fun seekTo(position: Int) {
        player?.seekTo(position)
    }

    fun startPlayback() {
        // prepare clears needReset, so this seek to 0 happens only if setNeedReset(true) was
        // called after the last prepare.
        if (needReset) player?.seekTo(0)
        player?.start()
    }

    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
    }

    override fun onCompletion(mp: MediaPlayer?) {
        resumePosition = -1
        videoCallback?.onVideoComplete()
        player?.seekTo(0)
    }

    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Returning false lets MediaPlayer go on to call its completion listener after the error.
        return false
    }

    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        when (what) {
            MediaPlayer.MEDIA_INFO_UNKNOWN -> {
                Log.w(TAG, "Unknown playback info ($what:$extra).")
            }

            MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING -> {
                Log.w(TAG, "Media is not properly interleaved.")
            }

            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                Log.w(TAG, "Start of media bufferring.")
                buffering = true
            }

            MediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> {
                Log.w(TAG, "Stream is not seekable.")
            }

            MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                Log.w(TAG, "End of media bufferring.")
                buffering = true
            }

            MediaPlayer.MEDIA_INFO_METADATA_UPDATE -> {
                Log.w(TAG, "New set of metadata is available.")
            }

            MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING -> {
                Log.w(TAG, "Media is too complex to decode it fast enough.")
                buffering = true
            }

            else -> {
                Log.w(TAG, "Unknown playback info ($what:$extra).")
            }
        }
        // Returning false marks the info as not handled; the branches above only log and set
        // buffering.
        return false
    }

    override fun onPrepared(mp: MediaPlayer?) {
        prepared = true
        mp?.let {
            videoCallback?.onVideoPrepared(it)
            // Playback starts right after the callback, so the callback gets the player before any
            // frame plays.
            it.start()
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        this.surface = Surface(surface)
        prepare()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        if (this.surface != null) {
            // The player is released first so that it no longer holds the Surface, which is
            // released next.
            releasePlayer()
            this.surface?.release()
            this.surface = null
        }
        // True lets the view release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // Keeps the texture's buffer size matched to the new view size.
        surface.setDefaultBufferSize(width, height)

    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    override fun onVideoSizeChanged(mp: MediaPlayer?, width: Int, height: Int) {
    }

    /** Same as pausePlayback. */
    fun pause() = pausePlayback()

    /** Same as startPlayback. */
    fun start() = startPlayback()

    fun setNeedReset(needReset: Boolean) {
        this.needReset = needReset
    }

    fun setPrepared(prepared: Boolean) {
        this.prepared = prepared
    }

    fun setVideoPath(uri: Uri?) {
        needReset = true
        videoUri = uri
        // If no surface exists yet, this only stores the URI; playback starts once the texture
        // becomes available.
        prepare()
    }

    fun setVideoState(videoState: CompletionCallback) {
        this.completionListener = videoState
    }

    fun setVideoViewCallback(callback: VideoCallback?) {
        videoCallback = callback
    }

    interface CompletionCallback {
        fun onComplete()
    }

    interface VideoCallback {
        fun onVideoPrepared(mediaPlayer: MediaPlayer)
        fun onVideoComplete()
    }

    /** The callback type the player screen implements. */
    interface VideoViewCallback : VideoCallback
}
