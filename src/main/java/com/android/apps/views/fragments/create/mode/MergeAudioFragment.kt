/*
 * Merge screen. It shows the picked files in a list that can be reordered and pruned, and queues
 * the merge as background work. The list is filled from the navigation arguments when the fragment
 * is created. The toolbar menu asks for an output name, then enqueues an AudioProcessingWorker
 * with the paths in their current order, so the merge runs apart from this screen.
 */
package com.android.apps.views.fragments.create.mode

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.android.apps.R
import com.android.apps.components.recyclerview.adapter.AudioItemAdapter
import com.android.apps.extensions.toast
import com.android.apps.views.fragments.BaseFragment
import com.android.apps.views.fragments.pick.PickAudioFragment
import com.android.apps.views.fragments.pick.PickAudioFragmentArgs
import com.android.apps.work.AudioProcessingWorker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Date

/**
 * Lists the picked files to be reordered and removed, then merges them in the shown order.
 */
class MergeAudioFragment : BaseFragment() {
    /**
     * Read lazily from the arguments bundle. files is required, so a missing key throws on first
     * access, in initialVariable.
     */
    private val args: MergeAudioFragmentArgs by navArgs()

    private lateinit var audioItemAdapter: AudioItemAdapter

    override fun getLayoutId(): Int = R.layout.fragment_merge_audio

    override fun initialVariable() {
        // Rows can be dragged and removed, so once they are shown, currentList rather than
        // args.files holds the order that gets merged.
        audioItemAdapter = AudioItemAdapter(sortable = true, deletable = true)
        audioItemAdapter.forceSubmitList(args.files.toList())
    }

    override fun initialViewComponent() {
        val navController = findNavController()
        requireView().findViewById<Toolbar>(R.id.toolbar_fragment_merge).apply {
            // When the nav controller can't navigate up, the fallback returns false and nothing
            // else happens.
            setupWithNavController(
                navController,
                AppBarConfiguration.Builder(navController.graph).setFallbackOnNavigateUpListener { false }.build()
            )
            inflateMenu(R.menu.menu_merge_fragment)
            // The listener ignores which item was tapped; any menu item opens the name dialog.
            setOnMenuItemClickListener {
                showDialogInputName()
                true
            }
        }

        requireView().findViewById<RecyclerView>(R.id.list_items_fragment_merge).apply {
            adapter = audioItemAdapter
            layoutManager = LinearLayoutManager(context)
        }

        // Back to the picker, which keeps these files checked, to add more.
        requireView().findViewById<FloatingActionButton>(R.id.fab_add).setOnClickListener {
            // The current list goes back to the picker, so files that were removed or reordered
            // here are passed on as they now stand.
            navController.navigate(
                R.id.action_mergeAudioFragment_to_pickAudioFragment,
                PickAudioFragmentArgs(true, PickAudioFragment.Action.MERGE, audioItemAdapter.currentList.toTypedArray()).toBundle()
            )
        }
    }

    private fun showDialogInputName() {
        val dialogInputName = View.inflate(context, R.layout.dialog_input_name, null)
        val editName = dialogInputName.findViewById<EditText>(R.id.text_input_name)
        // The default name ends with the current epoch milliseconds, so two merges started at
        // different milliseconds get different names.
        editName.setText("AudioMerge-${Date().time}")
        AlertDialog.Builder(context)
            .setTitle("Merge audio")
            .setView(dialogInputName)
            .setPositiveButton("Merge") { _, _ ->
                val value = editName.text.toString()
                // An empty name closes the dialog without queueing any work.
                if (value.isNotEmpty()) {
                    // The worker gets the action, the ordered paths as a String array, and the
                    // name. The paths are taken at the moment of the tap, so later changes to the
                    // list don't reach this job.
                    val inputData = workDataOf(
                        AudioProcessingWorker.KEY_ACTION to AudioProcessingWorker.ACTION_MERGE,
                        AudioProcessingWorker.ARGS_KEY_FILES to audioItemAdapter.currentList.map { it.path }.toTypedArray(),
                        AudioProcessingWorker.ARGS_KEY_NAME to value
                    )
                    // Once queued with WorkManager, the work goes on after this fragment is gone.
                    WorkManager.getInstance(requireActivity()).enqueue(
                        OneTimeWorkRequestBuilder<AudioProcessingWorker>().setInputData(inputData).build()
                    )
                    context?.toast("Start merging audio files")
                    // Goes back as soon as the job is queued, not when it finishes.
                    findNavController().popBackStack()
                }
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .show()
    }

    override fun onStop() {
        super.onStop()
        // The adapter is told on every stop, not only when the fragment is destroyed.
        audioItemAdapter.onStop()
    }
}
