/*
 * Output screen listing the audio files the app wrote to its cut and merge folders, with a toolbar
 * toggle between the two. The folder choice is sent to OutputFragmentViewModel, whose items
 * LiveData feeds the adapter. Tapping a file opens the contact screen with the SET action and that
 * file.
 */
package com.android.apps.views.fragments.output

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.components.recyclerview.adapter.AudioItemAdapter
import com.android.apps.model.AudioFile
import com.android.apps.repository.AudioScanRepository
import com.android.apps.repository.StorageRepository
import com.android.apps.views.fragments.BaseFragment
import com.android.apps.views.fragments.contact.ContactFragment
import com.android.apps.views.fragments.contact.ContactFragmentArgs
import java.io.File

/**
 * Lists the app's output: the cut folder, or the merge folder while its menu item is checked.
 */
class OutputFragment : BaseFragment() {
    /**
     * The factory runs when the view model is first needed, so requireContext is called only once
     * the fragment is attached.
     */
    private val viewModel: OutputFragmentViewModel by viewModels {
        OutputFragmentViewModel.Factory(AudioScanRepository(requireContext()))
    }
    /**
     * The folder paths are worked out again on each read, and the folders are made if they are
     * missing.
     */
    private val storageRepository = StorageRepository()

    private lateinit var audioItemAdapter: AudioItemAdapter

    override fun getLayoutId(): Int = R.layout.fragment_output

    override fun initialVariable() {
        audioItemAdapter = AudioItemAdapter()
        audioItemAdapter.registerOnItemClickedListener(object : AudioItemAdapter.OnItemClickedListener {
            override fun onClicked(item: AudioFile) {
                // Passes the tapped file as a Parcelable argument, so the contact screen can set
                // it as a contact's ringtone.
                findNavController().navigate(
                    R.id.action_outputFragment_to_contactFragment,
                    ContactFragmentArgs(ContactFragment.Action.SET, item).toBundle()
                )
            }
        })
    }

    override fun initialViewComponent() {
        val navController = findNavController()
        requireView().findViewById<Toolbar>(R.id.toolbar_fragment_output).apply {
            setupWithNavController(
                navController,
                AppBarConfiguration.Builder(navController.graph).setFallbackOnNavigateUpListener { false }.build()
            )
            inflateMenu(R.menu.menu_output)
            setOnMenuItemClickListener { item ->
                item.isChecked = !item.isChecked
                // The item works as a toggle: each tap flips its checked state, showing the merge
                // folder when checked and the cut folder when not.
                showFolder(item.isChecked)
                true
            }
        }

        requireView().findViewById<RecyclerView>(R.id.list_items_fragment_output).apply {
            adapter = audioItemAdapter
            layoutManager = LinearLayoutManager(context)
        }

        // Observed with the view's lifecycle, so updates stop when the view is destroyed and start
        // again for a new view.
        viewModel.items.observe(viewLifecycleOwner, Observer { audioItemAdapter.forceSubmitList(it) })
        // Each new view starts on the cut folder.
        showFolder(false)
    }

    private fun showFolder(merged: Boolean) {
        val path = if (merged) storageRepository.mergePath else storageRepository.cutPath
        // The subtitle shows only the last part of the path, the folder's own name.
        requireView().findViewById<Toolbar>(R.id.toolbar_fragment_output).subtitle = File(path).name
        // The list changes only when the view model's items emit, through the observer set up
        // above.
        viewModel.updateCurrentFolder(File(path))
    }

    override fun onStop() {
        super.onStop()
        // The adapter is told on every stop, not only when the fragment is destroyed.
        audioItemAdapter.onStop()
    }
}
