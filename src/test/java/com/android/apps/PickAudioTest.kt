/*
 * Covers the audio picker against a registered media table. It lists and filters rows, previews
 * one row at a time, rereads the table on resume, deletes under an active filter, runs the
 * multi-select action mode for merge and goes back home when permission is refused. It also drives
 * MediaPlayerRepository directly to check its state sequence and the stop point of ranged
 * playback. Each UI case starts the app, grants storage permission and taps a home button to reach
 * the picker.
 */
package com.android.apps

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.view.ActionMode
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.model.AudioFile
import com.android.apps.repository.MediaPlayerRepository
import com.android.apps.views.fragments.create.mode.CutAudioFragment
import com.android.apps.views.fragments.create.mode.CutAudioFragmentArgs
import com.android.apps.views.fragments.create.mode.MergeAudioFragment
import com.android.apps.views.fragments.create.mode.MergeAudioFragmentArgs
import com.android.apps.views.fragments.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PickAudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val media = TableProvider.register("media")

    /**
     * Permission is granted after the activity starts but before the button is tapped, so the
     * picker opens with access already granted.
     */
    private fun openPicker(button: Int) = startApp().get().also {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        it.findViewById<View>(button).performClick()
        idle()
    }

    /**
     * Icons are compared by their constant state, because separate drawable instances are not
     * equal to each other.
     */
    private fun drawable(id: Int) = app.getDrawable(id)!!.constantState

    @Test
    fun pickerListsFiltersPreviewsAndPicks() {
        audioFiles(media, "Alpha", "Beta", "Gamma")
        val activity = openPicker(R.id.button_cut)
        val list = activity.findViewById<RecyclerView>(R.id.list_items_fragment_pick)
        waitUntil { list.adapter!!.itemCount == 3 && list.findViewHolderForAdapterPosition(2) != null }
        assertTrue(list.visibility == View.VISIBLE)
        assertEquals(listOf("Alpha", "Beta", "Gamma"), list.titles())
        // The subtitle ends with the file's length, here 00:05.
        assertTrue(list.row(0).findViewById<TextView>(R.id.text_subtitle).text.endsWith("| 00:05"))

        val search = activity.findViewById<Toolbar>(R.id.toolbar_fragment_pick).menu
            .findItem(R.id.menu_action_search).actionView as SearchView
        // "ET" matches only "Beta".
        search.setQuery("ET", false)
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("Beta"), list.titles())
        search.setQuery("", false)
        waitUntil { list.adapter!!.itemCount == 3 && list.findViewHolderForAdapterPosition(2) != null }

        fun playButton(position: Int) = list.row(position).findViewById<ImageView>(R.id.image_button_playback)
        // Starting row 1 switches row 0 back to its play icon, so only one row shows pause at a
        // time.
        playButton(0).performClick()
        waitUntil { playButton(0).drawable.constantState == drawable(R.drawable.ic_pause_grey_900_24dp) }
        playButton(1).performClick()
        waitUntil { playButton(1).drawable.constantState == drawable(R.drawable.ic_pause_grey_900_24dp) }
        assertEquals(drawable(R.drawable.ic_play_arrow_grey_900_24dp), playButton(0).drawable.constantState)

        // Tapping row 2 in cut mode opens the cut screen with Gamma.
        list.row(2).performClick()
        idle()
        val cut = activity.currentFragment as CutAudioFragment
        assertEquals("Gamma", CutAudioFragmentArgs.fromBundle(cut.requireArguments()).audioFile.name)
    }

    @Test
    fun rescanRedrawsRenamedRowsAndDeleteKeepsTheFilter() {
        val files = audioFiles(media, "Alpha", "Beta", "Gamma")
        val activity = openPicker(R.id.button_cut)
        val list = activity.findViewById<RecyclerView>(R.id.list_items_fragment_pick)
        waitUntil { list.findViewHolderForAdapterPosition(2) != null }
        // Row 1's title is changed in the table, then onResume makes the picker reread it and show
        // "Bravo".
        media.rows[1][MediaStore.Audio.Media.TITLE] = "Bravo"
        activity.currentFragment.onResume()
        waitUntil { list.titles() == listOf("Alpha", "Bravo", "Gamma") }

        val search = activity.findViewById<Toolbar>(R.id.toolbar_fragment_pick).menu
            .findItem(R.id.menu_action_search).actionView as SearchView
        // "R" matches only "Bravo". Deleting that one row leaves the list empty instead of showing
        // all rows again, and removes the file from disk.
        search.setQuery("R", false)
        waitUntil { list.adapter!!.itemCount == 1 }
        list.popup("Delete")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { list.adapter!!.itemCount == 0 }
        assertFalse(files[1].exists())
    }

    @Test
    fun multiplePickEnablesConfirmFromTwo() {
        audioFiles(media, "Alpha", "Beta", "Gamma")
        val activity = openPicker(R.id.button_merge)
        val list = activity.findViewById<RecyclerView>(R.id.list_items_fragment_pick)
        waitUntil { list.findViewHolderForAdapterPosition(2) != null }
        val picker = activity.currentFragment
        // Reads the fragment's private actionMode field through reflection to reach its title and
        // menu.
        val mode = picker.javaClass.getDeclaredField("actionMode").apply { isAccessible = true }.get(picker) as ActionMode
        val confirm = mode.menu.findItem(R.id.menu_action_select)
        assertEquals("Select audio", mode.title)
        assertFalse(confirm.isEnabled)

        // A row tap toggles selection just as the checkbox does. The confirm item stays disabled
        // at 1 selected and is enabled at 2.
        list.row(0).performClick()
        assertEquals("1 selected", mode.title)
        assertFalse(confirm.isEnabled)
        list.row(2).findViewById<CheckBox>(R.id.checkbox_select).performClick()
        assertEquals("2 selected", mode.title)
        assertTrue(confirm.isEnabled)

        (picker as ActionMode.Callback).onActionItemClicked(mode, confirm)
        idle()
        val merge = activity.currentFragment as MergeAudioFragment
        assertEquals(listOf("Alpha", "Gamma"), MergeAudioFragmentArgs.fromBundle(merge.requireArguments()).files.map { it.name })
    }

    @Test
    fun refusedPermissionGoesBack() {
        val activity = startApp().get()
        activity.findViewById<View>(R.id.button_cut).performClick()
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        // Answering the permission request with a denial sends the app back to the home screen.
        activity.currentFragment.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(activity.currentFragment is HomeFragment)
    }

    @Test
    fun playerStatesAndPlayAtStopsAtItsEnd() {
        val file = audioFiles(media, "Alpha").single()
        val audio = AudioFile(1, "Alpha", file.absolutePath, 5000, 5)
        val player = MediaPlayerRepository()
        val states = mutableListOf<Boolean>()
        val positions = mutableListOf<Long>()
        player.registerOnPlaybackStateChange(object : MediaPlayerRepository.OnPlaybackStateChangeListener {
            override fun onChange(isPlaying: Boolean) { states += isPlaying }
        })
        player.registerOnTimingChange(object : MediaPlayerRepository.OnTimingChangeListener {
            override fun onChange(position: Long) { positions += position }
        })

        // play, pause, resume and stop produce playback-state events of true, false, true, false,
        // in that order.
        player.play(audio)
        assertEquals(MediaPlayerRepository.PlaybackState.PLAY, player.state)
        assertEquals(1L, player.currentId)
        player.pause()
        assertEquals(MediaPlayerRepository.PlaybackState.PAUSE, player.state)
        player.resume()
        assertTrue(player.isPlaying)
        player.stop()
        assertEquals(MediaPlayerRepository.PlaybackState.STOP, player.state)
        assertEquals(listOf(true, false, true, false), states)

        // Plays from 1000 ms to 2000 ms. Every reported position must fall within 1000 to 2200,
        // and the last must reach 2000, so playback stops at the end of the range within 200 ms.
        player.playAt(audio, 1000, 2000)
        waitUntil { player.state == MediaPlayerRepository.PlaybackState.STOP }
        assertTrue(positions.isNotEmpty() && positions.all { it in 1000..2200 })
        assertTrue(positions.last() >= 2000)
    }
}
