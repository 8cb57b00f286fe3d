/*
 * Shows the device's contacts in a searchable list and applies a ringtone to the contact the user
 * taps. Contacts and selections live in an activity-scoped ContactViewModel fed by a
 * ContactRepository. In DEFAULT mode a tap stores the contact and moves on to picking audio. In
 * SET mode the audio file arrives as a navigation argument, and choosing a contact applies the
 * ringtone and returns. initialize hands over to the base class only once READ_CONTACTS is
 * granted.
 */
package com.android.apps.views.fragments.contact

import android.Manifest
import android.content.pm.PackageManager
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.NavHostFragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.R
import com.android.apps.components.recyclerview.adapter.ContactItemAdapter
import com.android.apps.extensions.isPermissionGranted
import com.android.apps.extensions.toast
import com.android.apps.model.Contact
import com.android.apps.repository.ContactRepository
import com.android.apps.utils.rx.fromSearchView
import com.android.apps.views.fragments.BaseFragment
import io.reactivex.android.schedulers.AndroidSchedulers

class ContactFragment: BaseFragment() {
    /**
     * Lazy, so the context is read on first use after attach; context!! throws if that happens
     * while detached.
     */
    private val contactRepository: ContactRepository by lazy {
        ContactRepository(context!!)
    }

    /**
     * Scoped to the activity, so the selected contact and audio file are shared with other
     * fragments of the same activity, such as the audio picker.
     */
    private val contactViewModel: ContactViewModel by activityViewModels {
        ContactViewModel.Factory(contactRepository)
    }

    private val args: ContactFragmentArgs by navArgs()

    private lateinit var contactAdapter: ContactItemAdapter

    override fun getLayoutId(): Int = R.layout.fragment_contact

    enum class Action {
        DEFAULT,
        SET,
    }

    override fun initialVariable() {
        contactAdapter = ContactItemAdapter()
        contactAdapter.registerOnItemClickListener(object: ContactItemAdapter.OnItemClickListener {
            override fun onClick(item: Contact, position: Int) {
                contactViewModel.updateSelectedContact(item)
                // In SET mode there is no navigation here; the selected-contact observer applies
                // the ringtone and navigates up instead.
                if (args.action != Action.SET) {
                    findNavController(this@ContactFragment).navigate(
                        ContactFragmentDirections.actionContactFragmentToPickAudioFragment()
                    )
                }
            }

        })
    }

    override fun initialViewComponent() {
        super.initialViewComponent()
        val navController = findNavController(this)
        view!!.findViewById<Toolbar>(R.id.toolbar_fragment_contact).run {
            setupWithNavController(
                navController,
                AppBarConfiguration.Builder(navController.graph).run {
                    // The fallback returns false, so an up action the controller cannot handle is
                    // reported as not handled.
                    setFallbackOnNavigateUpListener { false }
                    build()
                }
            )
        }

        // Must run before the search lookup below, because findItem only finds the item once this
        // menu is inflated.
        view!!.findViewById<Toolbar>(R.id.toolbar_fragment_contact)
            .inflateMenu(R.menu.menu_search)

        // Query events are moved to the main thread before filtering, since the adapter's list is
        // a UI object.
        getSearchViewFromActionView()
            ?.fromSearchView()
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe(contactAdapter::searchFilter)


        view!!.findViewById<RecyclerView>(R.id.list_items).run {
            adapter = contactAdapter
            layoutManager = LinearLayoutManager(context!!)
        }

        subscribeUI()

        // Storing the argument fires the selected-audio observer, which tries to update the
        // ringtone.
        if (args.action == Action.SET) {
            contactViewModel.updateSelectedAudioFile(args.audioFile)
        }
    }

    override fun initialize() {
        // Without the grant, setup is deferred to onRequestPermissionsResult, which calls
        // initialize again.
        if (!context!!.isPermissionGranted(Manifest.permission.READ_CONTACTS)) {
            requestPermissions(
                arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
                912
            )
            return
        }
        super.initialize()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Goes up only when nothing was granted, including an empty result from a cancelled
        // dialog. With [GRANTED, DENIED], initialize runs again and re-requests if READ_CONTACTS
        // was the denied one.
        if (grantResults
            .filter { it == PackageManager.PERMISSION_GRANTED }
            .isEmpty()) {
            findNavController(this).navigateUp()
            return
        }
        initialize()
    }


    private fun subscribeUI() {
        contactViewModel.contact.observe(viewLifecycleOwner, Observer {
            it ?: return@Observer
            contactAdapter.submitList(it)
        })

        contactViewModel.getSelectedContact().observe(viewLifecycleOwner, Observer {
            it ?: return@Observer
            // A change to either selection starts an update using whatever the view model
            // currently holds.
            callUpdateRingtone()

            if (args.action == Action.SET) {
                findNavController(this).navigateUp()
            }
        })

        contactViewModel.getSelectedAudio().observe(viewLifecycleOwner, Observer {
            it ?: return@Observer
            callUpdateRingtone()
        })
    }

    private fun callUpdateRingtone() {
        contactViewModel.updateRingtone(
            onSuccess = {
                context?.toast("Set ringtone successfully")
                contactAdapter.notifyDataSetChanged()
            },
            onFailed = {
                context?.toast("Failed to set ringtone")
            }
        )
    }

    private fun getSearchViewFromActionView() : SearchView? {
        return view!!.findViewById<Toolbar>(R.id.toolbar_fragment_contact)
            .menu.findItem(R.id.menu_action_search)
            .actionView as SearchView
    }
}
