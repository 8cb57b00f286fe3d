/*
 * Covers the output screen, which lists files from the cut folder and, after a menu switch, the
 * merge folder. Its row popup actions are exercised here: set, rename, delete, set as ringtone,
 * alarm or notification, and share. Each case checks the file on disk, the list refreshed through
 * shows, and the effect on the media table, the ringtone settings or the started intent.
 */
package com.android.apps

import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.android.apps.repository.StorageRepository
import com.android.apps.views.MainActivity
import com.android.apps.views.fragments.contact.ContactFragment
import com.android.apps.views.fragments.contact.ContactFragmentArgs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OutputTest {
    private val app = RuntimeEnvironment.getApplication()
    private val media = TableProvider.register("media")
    private val storage = StorageRepository()
    /**
     * A small placeholder file named a.mp3 is written into cutPath when each test instance is
     * built, so the list starts with "a".
     */
    private val cut = File(storage.cutPath, "a.mp3").apply { writeText("a") }

    private fun openOutput(): Pair<MainActivity, RecyclerView> {
        val activity = startApp().get()
        activity.findViewById<View>(R.id.button_output).performClick()
        idle()
        return activity to activity.findViewById(R.id.list_items_fragment_output)
    }

    /**
     * Waits until the item count and titles match names exactly. The last row must also be bound,
     * unless names is empty, in which case only the count of 0 is checked.
     */
    private fun RecyclerView.shows(vararg names: String) =
        waitUntil { adapter!!.itemCount == names.size && (names.isEmpty() || findViewHolderForAdapterPosition(names.size - 1) != null) && titles() == names.toList() }

    @Test
    fun outputListsTheCutThenTheMergeFolderAndOpensSet() {
        File(storage.mergePath, "m.mp3").writeText("m")
        val (activity, list) = openOutput()
        list.shows("a")
        // The menu action switches the list to the merge folder, which holds only "m".
        activity.findViewById<Toolbar>(R.id.toolbar_fragment_output).menu.performIdentifierAction(R.id.menu_action_merge_folder, 0)
        list.shows("m")
        // Tapping a row opens the contact screen in SET mode with that file's absolute path.
        list.row(0).performClick()
        idle()
        val args = ContactFragmentArgs.fromBundle((activity.currentFragment as ContactFragment).requireArguments())
        assertEquals(ContactFragment.Action.SET, args.action)
        assertEquals(File(storage.mergePath, "m.mp3").absolutePath, args.audioFile!!.path)
    }

    @Test
    fun renameAndDeleteChangeTheFileAndTheList() {
        val (_, list) = openOutput()
        list.shows("a")
        // Renaming to "b" moves a.mp3 to b.mp3 in cutPath, and the list then shows "b".
        val rename = list.popup("Rename")!!
        rename.findViewById<EditText>(R.id.text_input_name)!!.setText("b")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        list.shows("b")
        assertTrue(File(storage.cutPath, "b.mp3").exists() && !cut.exists())

        // The negative button cancels the delete and keeps the file. The positive button removes
        // it from disk and empties the list.
        list.popup("Delete")!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        list.shows("b")
        list.popup("Delete")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        list.shows()
        assertFalse(File(storage.cutPath, "b.mp3").exists())
    }

    @Test
    fun setAsEachTypeAndShare() {
        val (activity, list) = openOutput()
        list.shows("a")
        val types = listOf(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_NOTIFICATION)
        // choice indexes the dialog's list in the same order as types, so each pass sets the next
        // type.
        types.forEachIndexed { choice, type ->
            val dialog = list.popup("Set as")!!
            shadowOf(dialog.listView).performItemClick(choice)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals("Set successfully", ShadowToast.getTextOfLatestToast())
            assertEquals(Uri.parse("content://media/external/audio/media/1"), RingtoneManager.getActualDefaultRingtoneUri(app, type))
            // Types not yet chosen must still be unset, which proves each choice writes only its
            // own type.
            types.drop(choice + 1).forEach { assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, it)) }
        }
        // All three settings reuse a single media row for the cut file. Its URI ends in /1,
        // matching the value checked above.
        assertEquals(listOf(cut.absolutePath), media.rows.map { it["_data"] })

        list.popup("Share")
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("audio/*", send.type)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.android.apps.provider", stream.authority)
        assertEquals("a.mp3", stream.lastPathSegment)
    }
}
