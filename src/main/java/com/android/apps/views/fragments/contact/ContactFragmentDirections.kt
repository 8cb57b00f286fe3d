/*
 * Builds the navigation action from the contact screen to the audio picker. The picker always gets
 * the CONTACT action, and its other arguments are left at their defaults.
 */
package com.android.apps.views.fragments.contact

import androidx.navigation.NavDirections
import com.android.apps.R
import com.android.apps.views.fragments.Direction
import com.android.apps.views.fragments.pick.PickAudioFragment
import com.android.apps.views.fragments.pick.PickAudioFragmentArgs

class ContactFragmentDirections private constructor() {
    companion object {
        fun actionContactFragmentToPickAudioFragment(): NavDirections = Direction(
            R.id.action_contactFragment_to_pickAudioFragment,
            PickAudioFragmentArgs(action = PickAudioFragment.Action.CONTACT).toBundle()
        )
    }
}
