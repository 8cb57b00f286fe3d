/*
 * Home screen that sends each button to a screen with the arguments that screen needs. Cut and
 * merge both open the audio picker; they differ in the action and in whether several files may be
 * chosen. Contacts opens with default arguments, and output opens with none.
 */
package com.android.apps.views.fragments.home

import android.view.View
import androidx.navigation.fragment.findNavController
import com.android.apps.R
import com.android.apps.views.fragments.BaseFragment
import com.android.apps.views.fragments.contact.ContactFragmentArgs
import com.android.apps.views.fragments.pick.PickAudioFragment
import com.android.apps.views.fragments.pick.PickAudioFragmentArgs

/**
 * Start screen: a button each for cut, merge, contacts and output.
 */
class HomeFragment : BaseFragment() {

    override fun getLayoutId(): Int = R.layout.fragment_home

    override fun initialViewComponent() {
        val navController = findNavController()
        onClick(R.id.button_cut) {
            navController.navigate(
                R.id.action_homeFragment_to_pickAudioFragment,
                PickAudioFragmentArgs(action = PickAudioFragment.Action.CUT).toBundle()
            )
        }
        // Only merge lets several files be picked; cut leaves multiple at its default.
        onClick(R.id.button_merge) {
            navController.navigate(
                R.id.action_homeFragment_to_pickAudioFragment,
                PickAudioFragmentArgs(multiple = true, action = PickAudioFragment.Action.MERGE).toBundle()
            )
        }
        onClick(R.id.button_contact) {
            navController.navigate(R.id.action_homeFragment_to_contactFragment, ContactFragmentArgs().toBundle())
        }
        // No arguments bundle, unlike the other three buttons.
        onClick(R.id.button_output) { navController.navigate(R.id.action_homeFragment_to_outputFragment) }
    }

    /**
     * Looks the button up in the fragment's view and sets action as its click listener.
     */
    private fun onClick(id: Int, action: () -> Unit) =
        requireView().findViewById<View>(id).setOnClickListener { action() }
}
