/*
 * Lets the user pick one or several audio files from the device and passes the choice on to a cut,
 * merge or contact step. A single pick reacts to an item click. A multiple pick keeps a toolbar
 * action mode open until the select action is used. Both paths end in goToNextFragment, which
 * chooses a destination by the navigation argument action. Before the fragment proceeds, storage
 * read permission is checked in initialize. onResume then starts a scan in an activity-scoped view
 * model, whose list feeds the adapter through subscribeUI.
 */
package com.android.apps.views.fragments.pick

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.components.recyclerview.adapter.AudioItemAdapter
import com.android.apps.extensions.getPx
import com.android.apps.extensions.isPermissionGranted
import com.android.apps.model.AudioFile
import com.android.apps.repository.AudioScanRepository
import com.android.apps.repository.ContactRepository
import com.android.apps.utils.rx.fromSearchView
import com.android.apps.views.fragments.BaseFragment
import com.android.apps.views.fragments.contact.ContactViewModel
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.vlonjatg.progressactivity.ProgressFrameLayout
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Acts as its own ActionMode.Callback, so the multiple-pick toolbar mode calls back into this
 * class.
 */
class PickAudioFragment : BaseFragment(), ActionMode.Callback {
    companion object {
        private const val PREFIX = "com.android.apps.views.fragments.pick"
    }

    /**
     * Picked from the navigation arguments and used by goToNextFragment to choose where the
     * selection goes.
     */
    enum class Action {
        CUT,
        MERGE,
        CONTACT
    }

    private val args by navArgs<PickAudioFragmentArgs>()
    /**
     * Scoped to the activity, so the scanned list is shared with other fragments of the same
     * activity.
     */
    private val listAudioViewModel by activityViewModels<ListAudioViewModel> {
        ListAudioViewModel.Factory(AudioScanRepository(context!!))
    }

    /**
     * Shared with the contact screen: a CONTACT pick writes the chosen file here instead of
     * navigating forward.
     */
    private val contactViewModel by activityViewModels<ContactViewModel> {
        ContactViewModel.Factory(ContactRepository(context!!))
    }
    private var actionMode: ActionMode? = null
    private lateinit var audioItemAdapter: AudioItemAdapter
    // Action mode động vào nút user (back, navigateUp) cần có boolean check user back tay hay từ code
    private var closeActionModeByUser = true

    override fun getLayoutId(): Int = R.layout.fragment_pick_audio

    /**
     * Builds the adapter in single or multiple mode and wires only the matching listener, so a
     * click never fires in multiple mode.
     */
    override fun initialVariable() {
        val isMultiplePickup = args.multiple
        val action = args.action
        val mergeArgs = args.files
        audioItemAdapter = AudioItemAdapter(isMultiplePickup)

        if (!isMultiplePickup) {
            audioItemAdapter.registerOnItemClickedListener(object :
                AudioItemAdapter.OnItemClickedListener {
                override fun onClicked(item: AudioFile) {
                    goToNextFragment(item)
                }
            })
        } else {
            audioItemAdapter.registerOnItemSelectedListener(object :
                AudioItemAdapter.OnItemSelectedListener {
                // Keeps the action mode title in step with the count; select is enabled only above
                // one item, e.g. 1 selected stays disabled and 2 enables it.
                override fun onSelected(selectedCount: Int, selectedIndex: Int, isSelected: Boolean) {
                    actionMode?.let {
                        it.title = "$selectedCount selected"
                        it.menu?.findItem(R.id.menu_action_select)?.isEnabled = selectedCount > 1
                    }
                }
            })
        }

        // In CONTACT mode the adapter shows the default entry and hides per-item action views.
        audioItemAdapter.setShowDefault(action == Action.CONTACT)
        audioItemAdapter.setHideActionView(action == Action.CONTACT)

        // When returning to merge with files already chosen, they are preselected so the user
        // edits the earlier selection.
        if (action == Action.MERGE && mergeArgs != null) {
            audioItemAdapter.setSelectedItem(mergeArgs)
        }
    }

    override fun initialViewComponent() {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar_fragment_pick)
        val navController = findNavController()
        // setFallbackOnNavigateUpListener returning false means an up press with nothing left to
        // pop does not leave the activity.
        val appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setDrawerLayout(null)
            .setFallbackOnNavigateUpListener { false }
            .build()
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration)

        // Search text from the SearchView is delivered on the main thread to the adapter filter.
        toolbar.inflateMenu(R.menu.menu_search)
        toolbar.menu.run {
            findItem(R.id.menu_action_search).actionView?.let {
                (it as SearchView).fromSearchView().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(audioItemAdapter::searchFilter)
            }
        }

        val recycler = requireView().findViewById<RecyclerView>(R.id.list_items_fragment_pick)
        recycler.adapter = audioItemAdapter
        recycler.layoutManager = LinearLayoutManager(recycler.context)

        subscribeUI()
    }

    private fun subscribeUI() {
        // A null list is ignored, so the loading view stays until the first non-null scan result.
        listAudioViewModel.listAudio.observe(viewLifecycleOwner, Observer { listAudio ->
            listAudio?.let {
                audioItemAdapter.forceSubmitList(it)
                requireView().findViewById<ProgressFrameLayout>(R.id.progress_frame_layout_fragment_pick).showContent()
            }
        })
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode?.menuInflater?.inflate(R.menu.menu_fragment_pick, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = true

    /**
     * Runs both when the user dismisses the mode and when code calls finish().
     */
    override fun onDestroyActionMode(mode: ActionMode?) {
        actionMode = null
        // A user dismissal leaves the screen; goToNextFragment clears the flag first so its own
        // finish() does not also navigate up. The reset prepares for the next mode.
        if (closeActionModeByUser)
            findNavController().navigateUp()
        closeActionModeByUser = true
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_action_select -> {
                goToNextFragment()
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Counts granted entries; e.g. [GRANTED, DENIED] gives one entry, so initialize runs
        // again, while all denied pops this screen.
        val granted = arrayListOf<Int>().apply {
            grantResults.forEach {
                if (it == PERMISSION_GRANTED) add(it)
            }
        }
        if (granted.isEmpty()) {
            findNavController().popBackStack()
        } else {
            initialize()
        }
    }

    override fun initialize() {
        // Only the read permission is checked; requesting also asks for write. The result returns
        // through onRequestPermissionsResult.
        if (!context!!.isPermissionGranted(READ_EXTERNAL_STORAGE)) {
            requestPermissions(
                arrayOf(
                    READ_EXTERNAL_STORAGE,
                    WRITE_EXTERNAL_STORAGE
                ),
                912
            )
            return
        }
        super.initialize()
    }

    override fun onResume() {
        super.onResume()
        // Every resume with read access shows loading and rescans, so files added while away
        // appear.
        if (context!!.isPermissionGranted(READ_EXTERNAL_STORAGE)) {
            requireView().findViewById<ProgressFrameLayout>(R.id.progress_frame_layout_fragment_pick).showLoading()
            listAudioViewModel.scan()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupActionBarForMultiplePickup()
    }

    override fun onStop() {
        super.onStop()
        audioItemAdapter.onStop()
    }

    /**
     * audioFile is null in multiple mode, where the selection comes from the adapter instead.
     */
    private fun goToNextFragment(audioFile: AudioFile? = null) {
        when (args.action) {
            Action.CUT -> {
                // CUT is only reached from a single-pick click, which always passes the clicked
                // item.
                gotoCutFragment(audioFile!!)
            }
            Action.MERGE -> {
                gotoMergeFragment()
            }
            Action.CONTACT -> {
                // CONTACT pushes the file into the shared view model and goes back rather than
                // forward.
                contactViewModel.updateSelectedAudioFile(audioFile)
                findNavController().popBackStack()
            }
        }
        // Marks the finish as code-driven so onDestroyActionMode does not navigate up on top of
        // the navigation above.
        closeActionModeByUser = false
        actionMode?.finish()
    }

    private fun gotoCutFragment(audioFile: AudioFile) {
        val direction =
            PickAudioFragmentDirections.actionPickAudioFragmentToCutAudioFragment(audioFile)
        findNavController().navigate(direction)
    }

    private fun gotoMergeFragment() {
        // The adapter's current selection becomes the array argument of the merge destination.
        val items = audioItemAdapter.getSelectedItem().toTypedArray()
        val direction = PickAudioFragmentDirections.actionPickAudioFragmentToMergeAudioFragment(
            items
        )
        findNavController().navigate(direction)
    }

    private fun setupActionBarForMultiplePickup() {

        if (args.multiple) {
            // In multiple mode the action mode starts as soon as the view exists, and it is kept
            // so the selection listener can update it.
            actionMode = requireView().findViewById<Toolbar>(R.id.toolbar_fragment_pick).startActionMode(this)
            actionMode?.title = "Select audio"
            requireView().findViewById<AppBarLayout>(R.id.appbar_layout_fragment_pick).setExpanded(false)
            // Collapses the app bar and clears its scroll flags, so it stays collapsed while the
            // list scrolls.
            val layoutParams = (requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar_fragment_pick).layoutParams as AppBarLayout.LayoutParams)
            layoutParams.scrollFlags = 0
        } else {
            // Single pick keeps the app bar at a fixed 110 converted by getPx.
            requireView().findViewById<AppBarLayout>(R.id.appbar_layout_fragment_pick).layoutParams.height =
                getPx(110).toInt()
        }
    }
}
