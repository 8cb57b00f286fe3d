/*
 * Checks that each of the four home screen buttons opens its screen. Every pass starts from
 * HomeFragment, clicks one button, idles the looper, checks the shown fragment's class and then
 * pops back, so the order of the map does not matter.
 */
package com.android.apps

import android.Manifest
import android.view.View
import com.android.apps.views.fragments.contact.ContactFragment
import com.android.apps.views.fragments.home.HomeFragment
import com.android.apps.views.fragments.output.OutputFragment
import com.android.apps.views.fragments.pick.PickAudioFragment
import com.android.apps.views.fragments.pick.PickAudioFragmentArgs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startScreenReachesEachJob() {
        // Permissions are granted before startApp so the app already holds them when the activity
        // and its screens set up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS)
        val activity = startApp().get()
        val expected = mapOf(
            R.id.button_cut to PickAudioFragment::class.java,
            R.id.button_merge to PickAudioFragment::class.java,
            R.id.button_contact to ContactFragment::class.java,
            R.id.button_output to OutputFragment::class.java
        )
        for ((button, screen) in expected) {
            assertTrue(activity.currentFragment is HomeFragment)
            activity.findViewById<View>(button).performClick()
            idle()
            assertEquals(screen, activity.currentFragment.javaClass)
            // Cut and merge both open PickAudioFragment, so only its navigation arguments tell
            // them apart: merge must arrive with the MERGE action and multiple selection on.
            if (button == R.id.button_merge) {
                val args = PickAudioFragmentArgs.fromBundle(activity.currentFragment.requireArguments())
                assertEquals(PickAudioFragment.Action.MERGE, args.action)
                assertTrue(args.multiple)
            }
            // Popping and idling brings HomeFragment back, which the check at the top of the next
            // pass needs.
            activity.navHost.navController.popBackStack()
            idle()
        }
    }
}
