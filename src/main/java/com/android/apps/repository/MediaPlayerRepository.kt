/*
 * Wraps one MediaPlayer so that only one file plays at a time, with an optional end bound for
 * previewing a range. Each state change goes through changeState. It cancels the ticker, and
 * restarts it on PLAY. The ticker reports the position every 100 ms on the main looper and stops
 * playback once the end bound is reached. State listeners are called synchronously from whichever
 * call changed the state.
 */
package com.android.apps.repository

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.android.apps.model.AudioFile

/**
 * Plays one audio file at a time and tells its listeners of state and position changes.
 */
class MediaPlayerRepository {

    enum class PlaybackState {
        STOP,
        PLAY,
        PAUSE
    }

    interface OnPlaybackStateChangeListener {
        fun onChange(isPlaying: Boolean)
    }

    interface OnTimingChangeListener {
        fun onChange(position: Long)
    }

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Ticks run on the main looper, so timing listeners are called on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val stateListeners = mutableListOf<OnPlaybackStateChangeListener>()
    private val timingListeners = mutableListOf<OnTimingChangeListener>()
    /**
     * Position in ms at which the ticker stops playback; Long.MAX_VALUE means play to the end of
     * the file.
     */
    private var endAt = Long.MAX_VALUE

    /**
     * -1 while nothing is loaded, otherwise the id of the file now loaded.
     */
    var currentId = -1L
        private set

    var state = PlaybackState.STOP
        private set

    val isPlaying: Boolean get() = state == PlaybackState.PLAY

    /** While playing, reports the position and stops once it reaches the end bound. */
    private val ticker = object : Runnable {
        override fun run() {
            // If the player was released after this tick was posted, the tick ends without posting
            // another.
            val position = mediaPlayer?.currentPosition?.toLong() ?: return
            timingListeners.forEach { it.onChange(position) }
            // The bound is checked once per tick, so playback can run up to about TICK_MS past
            // endAt before stopping.
            if (position >= endAt) stop() else handler.postDelayed(this, TICK_MS)
        }
    }

    fun play(audio: AudioFile) = playAt(audio, 0, Long.MAX_VALUE)

    fun playAt(audio: AudioFile, start: Long, end: Long) {
        // Releases any current player first, so starting a new file never overlaps the old one.
        stop()
        endAt = end
        mediaPlayer = MediaPlayer().apply {
            setDataSource(audio.path)
            // prepare is synchronous and runs on the calling thread. If it throws, the stop above
            // has already run, but currentId and the PLAY state are not set.
            prepare()
            // The start bound is narrowed to Int milliseconds for seekTo.
            seekTo(start.toInt())
            // Natural completion is handled as a stop, which releases the player and reports STOP.
            setOnCompletionListener { stop() }
            start()
        }
        currentId = audio.id
        changeState(PlaybackState.PLAY)
    }

    fun pause() {
        // When nothing is loaded, the elvis return skips the state change, so no listener hears of
        // it.
        mediaPlayer?.pause() ?: return
        changeState(PlaybackState.PAUSE)
    }

    fun resume() {
        mediaPlayer?.start() ?: return
        changeState(PlaybackState.PLAY)
    }

    fun stop() {
        // The field is cleared before release, so a tick already queued finds null and ends.
        val player = mediaPlayer ?: return
        mediaPlayer = null
        player.release()
        currentId = -1L
        changeState(PlaybackState.STOP)
    }

    /** Stops and forgets the listeners. */
    fun release() {
        stop()
        stateListeners.clear()
        timingListeners.clear()
    }

    fun updateStartAt(start: Long) {
        // Only jumps forward: with playback at 3000 ms, a start of 5000 seeks to 5000, while a
        // start of 2000 does nothing.
        if (state != PlaybackState.STOP && start > (mediaPlayer?.currentPosition ?: 0)) mediaPlayer?.seekTo(start.toInt())
    }

    fun updateEndAt(end: Long) {
        // Takes effect at the next tick, without a seek.
        endAt = end
    }

    fun registerOnPlaybackStateChange(listener: OnPlaybackStateChangeListener) {
        stateListeners.add(listener)
    }

    fun registerOnTimingChange(listener: OnTimingChangeListener) {
        timingListeners.add(listener)
    }

    private fun changeState(newState: PlaybackState) {
        state = newState
        // Removing first keeps only one ticker chain running, even when PLAY is set again.
        handler.removeCallbacks(ticker)
        if (newState == PlaybackState.PLAY) handler.post(ticker)
        stateListeners.forEach { it.onChange(isPlaying) }
    }

    companion object {
        private const val TICK_MS = 100L
    }
}
