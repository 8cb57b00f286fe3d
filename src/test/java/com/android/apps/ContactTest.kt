/*
 * Runs the contact screen inside the app against table providers registered for the media and
 * contacts authorities, seeded with two audio rows and two contacts. One path goes from the home
 * button to the contact list, filters it, opens the picker for a contact and checks that the
 * chosen audio becomes that contact's custom ringtone. The other opens the contact screen in set
 * mode with a ready audio file and checks both the success toast and the failure toast. setUp has
 * to seed permissions, the default ringtone and the rows before startApp, because the screens read
 * them as they open.
 */
package com.android.apps

import android.Manifest
import android.media.RingtoneManager
import android.provider.ContactsContract.Contacts
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.model.AudioFile
import com.android.apps.views.MainActivity
import com.android.apps.views.fragments.contact.ContactFragment
import com.android.apps.views.fragments.contact.ContactFragmentArgs
import com.android.apps.views.fragments.home.HomeFragment
import com.android.apps.views.fragments.pick.PickAudioFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContactTest {
    private val app = RuntimeEnvironment.getApplication()
    private val media = TableProvider.register("media")
    private val contacts = TableProvider.register("com.android.contacts")
    /**
     * This is the content URI of media row 2 (Beta). It is stored as Bob's ringtone, and Ann is
     * expected to hold it after her pick.
     */
    private val beta = "${MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}/2"

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE)
        audioFiles(media, "Alpha", "Beta")
        // Media row 1 (Alpha) becomes the device default ringtone. A contact with no custom
        // ringtone therefore shows Alpha, and the picker marks Alpha as the default.
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build())
        // Ann's ringtone column is null so that her row falls back to the default. Bob's row holds
        // an explicit URI.
        contacts.rows += mutableMapOf<String, Any?>(Contacts._ID to 1L, Contacts.DISPLAY_NAME to "Ann", Contacts.CUSTOM_RINGTONE to null)
        contacts.rows += mutableMapOf<String, Any?>(Contacts._ID to 2L, Contacts.DISPLAY_NAME to "Bob", Contacts.CUSTOM_RINGTONE to beta)
    }

    /**
     * Waits until the adapter holds count items and the last position has a bound holder, so every
     * row's views can be read. It then renders each row as "name: description", adding "
     * (default)" when text_default is visible, for example "Ann: Alpha (default)".
     */
    private fun RecyclerView.rows(count: Int): List<String> {
        waitUntil { adapter!!.itemCount == count && findViewHolderForAdapterPosition(count - 1) != null }
        return (0 until count).map {
            val row = row(it)
            val mark = if (row.findViewById<View>(R.id.text_default).visibility == View.VISIBLE) " (default)" else ""
            "${row.findViewById<TextView>(R.id.text_name).text}: ${row.findViewById<TextView>(R.id.text_description).text}$mark"
        }
    }

    @Test
    fun pickedAudioBecomesTheContactsRingtone() {
        val activity = startApp().get()
        activity.findViewById<View>(R.id.button_contact).performClick()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.list_items)
        // Ann shows Alpha with the mark because she has no ringtone of her own. Bob shows Beta
        // without the mark.
        assertEquals(listOf("Ann: Alpha (default)", "Bob: Beta"), list.rows(2))
        val search = activity.findViewById<Toolbar>(R.id.toolbar_fragment_contact).menu.findItem(R.id.menu_action_search).actionView as SearchView
        // The lowercase name "Bob" matches the query "BO", so the filter ignores case.
        search.setQuery("BO", false)
        assertEquals(listOf("Bob: Beta"), list.rows(1))
        search.setQuery("", false)

        // Waits for both rows to be bound again before tapping row 0, which is Ann.
        list.rows(2)
        list.row(0).performClick()
        idle()
        assertTrue(activity.currentFragment is PickAudioFragment)
        val audio = activity.findViewById<RecyclerView>(R.id.list_items_fragment_pick)
        // Waits for position 1 so that both audio rows are bound before their views are read.
        waitUntil { audio.findViewHolderForAdapterPosition(1) != null }
        // Alpha is the default ringtone, so its row shows the default mark and hides its action
        // button.
        assertEquals(View.VISIBLE, audio.row(0).findViewById<View>(R.id.text_default).visibility)
        assertEquals(View.GONE, audio.row(0).findViewById<ImageView>(R.id.image_button_action).visibility)
        audio.row(1).performClick()
        idle()

        assertEquals("Set ringtone successfully", ShadowToast.getTextOfLatestToast())
        // The pick is written to Ann's row, which is index 0, as Beta's URI.
        assertEquals(beta, contacts.rows[0][Contacts.CUSTOM_RINGTONE])
        // Once Ann has a ringtone of her own, her row loses the default mark.
        assertEquals(listOf("Ann: Beta", "Bob: Beta"), activity.findViewById<RecyclerView>(R.id.list_items).rows(2))
    }

    /**
     * Builds an AudioFile for media row 1 using Alpha's stored path and navigates straight to the
     * contact screen in SET mode. It then waits for every contact row and taps the one at the
     * given index.
     */
    private fun MainActivity.setFromOutput(contact: Int) {
        val file = AudioFile(1, "Alpha", media.rows[0][MediaStore.Audio.Media.DATA] as String, 5000, 5)
        navHost.navController.navigate(R.id.contactFragment, ContactFragmentArgs(ContactFragment.Action.SET, file).toBundle())
        idle()
        findViewById<RecyclerView>(R.id.list_items).apply { rows(contacts.rows.size) }.row(contact).performClick()
        idle()
    }

    @Test
    fun setModeSetsTheTappedContactAndGoesUpOrSaysItFailed() {
        val activity = startApp().get()
        activity.setFromOutput(1)
        assertEquals("Set ringtone successfully", ShadowToast.getTextOfLatestToast())
        // Bob, at index 1, is given media row 1's URI. After a successful set, the app returns to
        // home.
        assertEquals("${MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}/1", contacts.rows[1][Contacts.CUSTOM_RINGTONE])
        assertTrue(activity.currentFragment is HomeFragment)

        // After Ann's stored _ID is changed to 9, setting her ringtone is expected to fail. Her
        // ringtone must stay null and the failure toast must appear.
        contacts.rows[0][Contacts._ID] = 9L
        activity.setFromOutput(0)
        assertEquals("Failed to set ringtone", ShadowToast.getTextOfLatestToast())
        assertEquals(null, contacts.rows[0][Contacts.CUSTOM_RINGTONE])
    }
}
