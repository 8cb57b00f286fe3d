/*
 * Lets the user pick a start and end point within an audio file passed as a navigation argument,
 * preview that range, and queue a background cut. Slider thumbs write millisecond positions into
 * the view model, whose observed start and end values are shown as text and passed to the media
 * player repository. The toolbar menu reads the same values, converts them to seconds and opens a
 * naming dialog that enqueues the work request. During playback an extra slider thumb at index 1
 * tracks the position; timing callbacks move it and the state callback removes it once playback
 * stops.
 */
package com.android.apps.views.fragments.create.mode

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.text.format.DateUtils
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.android.apps.R
import com.android.apps.extensions.createAdRequest
import com.android.apps.extensions.getPx
import com.android.apps.extensions.isPermissionGranted
import com.android.apps.extensions.toast
import com.android.apps.model.AudioFile
import com.android.apps.repository.MediaPlayerRepository
import com.android.apps.views.fragments.BaseFragment
import com.android.apps.views.fragments.create.mode.viewmodel.CutAudioViewModel
import com.android.apps.work.AudioProcessingWorker
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.apptik.widget.MultiSlider
import java.io.File
import java.util.Date

class CutAudioFragment : BaseFragment() {
    private val args: CutAudioFragmentArgs by navArgs()
    /**
     * NewInstanceFactory builds the view model through its no-argument constructor, so the view
     * model cannot take constructor parameters.
     */
    private val viewModel: CutAudioViewModel by viewModels { ViewModelProvider.NewInstanceFactory() }
    /**
     * One player per fragment, created on first use and released in onDestroy.
     */
    private val mediaPlayerRepository: MediaPlayerRepository by lazy { MediaPlayerRepository() }

    /**
     * Kept so a replaced ad, and the last ad when the fragment is destroyed, can be destroyed.
     */
    private var unifiedNativeAd: UnifiedNativeAd? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_cut_audio
    }

    private fun loadAd() {
        // context!! throws if the fragment is not attached; this is called from
        // initialViewComponent, after the view exists.
        val adLoader = AdLoader.Builder(context!!, getString(R.string.admob_ad_native_advance_unit_id))
            .forUnifiedNativeAd {
                // A newer ad replaces the shown one, which is released first.
                unifiedNativeAd?.destroy()
                unifiedNativeAd = it
            }
            .withAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // The load can finish after the fragment has left its activity; the isAdded
                    // check skips inflating and attaching in that case.
                    if (isAdded && unifiedNativeAd != null) {
                        val unifiedNativeAdView = layoutInflater.inflate(R.layout.layout_native_ad, null) as UnifiedNativeAdView
                        populateUnifiedNativeAdView(unifiedNativeAd!!, unifiedNativeAdView)
                        // Clearing the wrapper first keeps a later ad from stacking on top of an
                        // earlier one.
                        requireView().findViewById<FrameLayout>(R.id.ad_wrapper)?.removeAllViews()
                        requireView().findViewById<FrameLayout>(R.id.ad_wrapper)?.addView(unifiedNativeAdView)
                        ViewCompat.setElevation(requireView().findViewById(R.id.ad_wrapper), getPx(5))
                    }
                }
            })
            .build()
        adLoader.loadAd(createAdRequest())
    }

    private fun populateUnifiedNativeAdView(
        unifiedNativeAd: UnifiedNativeAd,
        unifiedNativeAdView: UnifiedNativeAdView
    ) {
        unifiedNativeAdView.findViewById<ImageView>(R.id.image_ad).setImageDrawable(unifiedNativeAd.icon.drawable)
        unifiedNativeAdView.findViewById<TextView>(R.id.text_headline).text = unifiedNativeAd.headline
        unifiedNativeAdView.findViewById<TextView>(R.id.text_body).text = unifiedNativeAd.body
        unifiedNativeAdView.findViewById<TextView>(R.id.text_call_to_action).text = unifiedNativeAd.callToAction

        // Assign native ad object to the native view.
        unifiedNativeAdView.iconView = unifiedNativeAdView.findViewById<ImageView>(R.id.image_ad)
        unifiedNativeAdView.headlineView = unifiedNativeAdView.findViewById<TextView>(R.id.text_headline)
        unifiedNativeAdView.bodyView = unifiedNativeAdView.findViewById<TextView>(R.id.text_body)
        unifiedNativeAdView.callToActionView = unifiedNativeAdView.findViewById<TextView>(R.id.text_call_to_action)

        // Called after the asset views are registered, so the ad is bound to a fully prepared
        // view.
        unifiedNativeAdView.setNativeAd(unifiedNativeAd)
    }

    private fun showDialogInputName(file: AudioFile, start: Long, end: Long) {
        val dialogInputName = View.inflate(context, R.layout.dialog_input_name, null)
        // The default name joins the source file's base name with the current time in
        // milliseconds, so repeated cuts of the same file get different names, e.g. song.mp3 gives
        // AudioCut-song- followed by that number.
        dialogInputName.findViewById<EditText>(R.id.text_input_name).setText("AudioCut-${File(file.path).nameWithoutExtension}-${Date().time}")
        AlertDialog.Builder(context)
            .setTitle("Cut audio")
            .setView(dialogInputName)
            .setPositiveButton("Cut") { _, _ ->
                val editName = dialogInputName.findViewById<EditText>(R.id.text_input_name)
                val value = editName.text.toString()
                // With an empty name the dialog still closes, but no work is queued and the screen
                // stays open.
                if (value.isNotEmpty()) {
                    // Start and end are in seconds here.
                    val inputData = workDataOf(
                        AudioProcessingWorker.KEY_ACTION to AudioProcessingWorker.ACTION_CUT,
                        AudioProcessingWorker.ARGS_KEY_FILE to file.path,
                        AudioProcessingWorker.ARGS_KEY_START to start,
                        AudioProcessingWorker.ARGS_KEY_END to end,
                        AudioProcessingWorker.ARGS_KEY_NAME to value
                    )

                    // The request is enqueued once and is not tied to this fragment, so it keeps
                    // running after the pop below.
                    WorkManager.getInstance(activity!!).enqueue(
                        OneTimeWorkRequestBuilder<AudioProcessingWorker>()
                            .setInputData(inputData)
                            .build()
                    )

                    context?.toast("Start cutting audio files")
                    // Leaves the screen right after queueing; the cut's progress is not shown
                    // here.
                    findNavController().popBackStack()
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .show()
    }

    private fun subscribeUI() {
        viewModel.apply {
            // Values are milliseconds; formatElapsedTime takes seconds, so 83500 ms becomes 83 s
            // and shows as "Start: 01:23". Each change also moves the player's start boundary.
            getStart().observe(this@CutAudioFragment, Observer {
                it?.let {
                    requireView().findViewById<TextView>(R.id.text_start_time).text = "Start: ${DateUtils.formatElapsedTime(it / 1000)}"
                    mediaPlayerRepository.updateStartAt(it)
                }
            })
            // Same conversion for the end marker; the player's stop point follows it.
            getEnd().observe(this@CutAudioFragment, Observer {
                it?.let {
                    requireView().findViewById<TextView>(R.id.text_end_time).text = "End: ${DateUtils.formatElapsedTime(it / 1000)}"
                    mediaPlayerRepository.updateEndAt(it)
                }
            })
            // Total is formatted the same way but has no prefix.
            getTotal().observe(this@CutAudioFragment, Observer {
                it?.let {
                    requireView().findViewById<TextView>(R.id.text_total).text = DateUtils.formatElapsedTime(it / 1000)
                }
            })
        }
    }

    override fun initialViewComponent() {
        val file = args.audioFile
        val navController = findNavController()

        requireView().findViewById<Toolbar>(R.id.toolbar_fragment_cut).apply {
            setupWithNavController(
                navController,
                AppBarConfiguration.Builder(navController.graph).setFallbackOnNavigateUpListener { false }.build()
            )
        }

        requireView().findViewById<Toolbar>(R.id.toolbar_fragment_cut).apply {
            inflateMenu(R.menu.menu_trim_fragment)
            setOnMenuItemClickListener {
                // Integer division drops the sub-second part, so 83999 ms becomes 83 s before it
                // reaches the worker.
                val startAt = viewModel.getStart().value!! / 1000L
                val endAt = viewModel.getEnd().value!! / 1000L
                showDialogInputName(file, startAt, endAt)
                true
            }
        }

        requireView().findViewById<MultiSlider>(R.id.seek_audio).apply {
            // The slider range equals the file duration, so thumb values are in the same
            // milliseconds as the view model.
            min = 0
            max = file.duration
            // Setting the end to the full duration gives the cut and the preview a valid end
            // before the user moves any thumb.
            viewModel.updateEnd(max.toLong())

            // Thumb 1 is the end marker until playback inserts the position thumb before it.
            getThumb(1).value = file.duration

            setOnThumbValueChangeListener { _, _, thumbIndex, value ->
                when (thumbIndex) {
                    0 -> viewModel.updateStart(value.toLong())
                    1 -> {
                        // While playing, a third thumb is present and index 1 marks the playback position
                        if (getNumberOfThumb() <= 2) {
                            viewModel.updateEnd(value.toLong())
                        }
                    }
                    // During playback the inserted thumb pushes the end marker to index 2, so this
                    // case only occurs with three thumbs.
                    2 -> viewModel.updateEnd(value.toLong())
                }
            }
        }

        requireView().findViewById<FloatingActionButton>(R.id.fab_play).setOnClickListener {
            // The same button starts, pauses or resumes, chosen by the repository's current state.
            when (mediaPlayerRepository.state) {
                MediaPlayerRepository.PlaybackState.STOP -> {
                    // Both values are needed at this point; start is set by thumb 0 and end was
                    // set above from the file duration.
                    val start = viewModel.getStart().value!!
                    val end = viewModel.getEnd().value!!
                    mediaPlayerRepository.playAt(
                        args.audioFile,
                        start,
                        end
                    )
                    // The extra thumb, at index 1 between the markers, marks the playback position
                    // and starts at the cut start. Its presence (more than two thumbs) is what the
                    // slider listener, the timing listener and the state listener test for.
                    requireView().findViewById<MultiSlider>(R.id.seek_audio).addThumbOnPos(1, start.toInt())
                }
                MediaPlayerRepository.PlaybackState.PLAY -> {
                    mediaPlayerRepository.pause()
                }
                MediaPlayerRepository.PlaybackState.PAUSE -> {
                    mediaPlayerRepository.resume()
                }
            }
        }

        // Swaps the button icon on every change; on STOP it drops the position thumb so the end
        // marker goes back to index 1, which the slider listener depends on.
        mediaPlayerRepository.registerOnPlaybackStateChange(object : MediaPlayerRepository.OnPlaybackStateChangeListener {
            override fun onChange(isPlaying: Boolean) {
                val resId = if (isPlaying) R.drawable.ic_pause_white_24dp else R.drawable.ic_play_arrow_white_24dp
                requireView().findViewById<FloatingActionButton>(R.id.fab_play).setImageResource(resId)

                // The thumb count check stops a second STOP notice from removing the end marker.
                if (mediaPlayerRepository.state == MediaPlayerRepository.PlaybackState.STOP && requireView().findViewById<MultiSlider>(R.id.seek_audio).getNumberOfThumb() > 2) {
                    requireView().findViewById<MultiSlider>(R.id.seek_audio).removeThumb(1)
                }
            }
        })

        // Positions only move the thumb while more than two thumbs exist, i.e. while the position
        // thumb is present.
        mediaPlayerRepository.registerOnTimingChange(object : MediaPlayerRepository.OnTimingChangeListener {
            override fun onChange(position: Long) {
                if (requireView().findViewById<MultiSlider>(R.id.seek_audio) == null) return
                if (requireView().findViewById<MultiSlider>(R.id.seek_audio).getNumberOfThumb() > 2) {
                    requireView().findViewById<MultiSlider>(R.id.seek_audio).getThumb(1).value = position.toInt()
                }
            }
        })

        // Listeners and the slider are set up before the ad request and the view model observers.
        loadAd()
        subscribeUI()
    }

    override fun initialize() {
        // Only read access is checked, though both read and write are requested; the base
        // initialization runs only when read access is already granted.
        if (!context!!.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                912
            )
        } else {
            super.initialize()
        }
    }

    /**
     * Releases the player and the last native ad; listeners registered on the player stay with it
     * until this release.
     */
    override fun onDestroy() {
        super.onDestroy()
        mediaPlayerRepository.release()
        unifiedNativeAd?.destroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any single granted entry counts; an empty result, as when the request is cancelled,
        // leaves the screen.
        val accessGranted = grantResults.filter { it == PackageManager.PERMISSION_GRANTED }
        if (accessGranted.isEmpty()) {
            findNavController().popBackStack()
        } else {
            // Re-runs the check, so if only write access was granted the permission request is
            // shown again.
            initialize()
        }
    }
}
