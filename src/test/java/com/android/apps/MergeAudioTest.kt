/*
 * Covers the merge screen. setUp writes four mp3s of known length and registers them as media
 * rows, and openMergeScreen navigates straight to the merge screen with a chosen subset. One path
 * reorders, deletes and swipes rows through the adapter's ItemTouchListener, then checks that the
 * queued worker receives the files in the order shown and writes an output of their combined
 * length. The other checks that an empty name queues nothing and that adding more files reopens
 * the picker with the current files already checked.
 */
package com.android.apps

import android.Manifest
import android.widget.CheckBox
import android.widget.ImageView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.android.apps.components.itemtouch.ItemTouchListener
import com.android.apps.model.AudioFile
import com.android.apps.repository.StorageRepository
import com.android.apps.views.MainActivity
import com.android.apps.views.fragments.create.mode.MergeAudioFragmentArgs
import com.android.apps.views.fragments.pick.PickAudioFragment
import com.android.apps.views.fragments.pick.PickAudioFragmentArgs
import com.android.apps.work.AudioProcessingWorker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MergeAudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val media = TableProvider.register("media")
    /**
     * Gives the length in seconds of each file. These values size the written mp3s and, times
     * 1000, the AudioFile durations in milliseconds.
     */
    private val seconds = mapOf("A" to 1, "B" to 2, "C" to 3, "D" to 1)
    private lateinit var files: List<AudioFile>

    @Before
    fun setUp() {
        freshWorkManager()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        seconds.forEach { (name, length) -> makeMp3(File(app.filesDir, "$name.mp3"), length, 200 * length) }
        // Pairs each registered file with id index + 1, so A is 1 through D is 4, along with its
        // name, its path, its duration in milliseconds and its size on disk.
        files = audioFiles(media, *seconds.keys.toTypedArray()).mapIndexed { index, file ->
            AudioFile(index + 1L, file.nameWithoutExtension, file.absolutePath, seconds.getValue(file.nameWithoutExtension) * 1000, file.length())
        }
    }

    /**
     * The picked files keep the order of files, which is A, B, C, D, not the order of the
     * arguments. Waiting for the last position ensures every row is bound.
     */
    private fun openMergeScreen(vararg names: String): Pair<MainActivity, RecyclerView> {
        val activity = startApp().get()
        val picked = files.filter { it.name in names }.toTypedArray()
        activity.navHost.navController.navigate(R.id.mergeAudioFragment, MergeAudioFragmentArgs(picked).toBundle())
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.list_items_fragment_merge)
        waitUntil { list.adapter!!.itemCount == names.size && list.findViewHolderForAdapterPosition(names.size - 1) != null }
        return activity to list
    }

    private fun MainActivity.mergeWithName(name: String) = confirmName(R.id.toolbar_fragment_merge, R.id.menu_action_merge, name)

    @Test
    fun reorderedAndRemovedFilesAreMergedInTheShownOrder() {
        val (activity, list) = openMergeScreen("A", "B", "C", "D")
        // Drives moves and swipes through the adapter directly instead of through touch gestures.
        val touch = list.adapter as ItemTouchListener
        // Traced order: a move from 0 to 1 gives B A C D. Deleting row 2 (C) gives B A D. Swiping
        // row 0 (B) gives A D. A move from 1 to 0 gives D A.
        touch.onMove(0, 1)
        waitUntil { list.titles() == listOf("B", "A", "C", "D") }
        list.row(2).findViewById<ImageView>(R.id.image_button_delete).performClick()
        waitUntil { list.titles() == listOf("B", "A", "D") }
        touch.swipe(0, ItemTouchHelper.START)
        waitUntil { list.titles() == listOf("A", "D") }
        touch.onMove(1, 0)
        waitUntil { list.titles() == listOf("D", "A") }

        activity.mergeWithName("joined")
        assertEquals("Start merging audio files", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), awaitWork())
        val work = WorkManager.getInstance(app).getWorkInfosByTag(AudioProcessingWorker::class.java.name).get().single()
        var paths = emptyList<String>()
        // Runs the work-database lookup on its own thread. join() makes sure paths is filled
        // before it is compared.
        thread {
            val spec = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!
            paths = spec.input.getStringArray(AudioProcessingWorker.ARGS_KEY_FILES)!!.map { File(it).nameWithoutExtension }
        }.join()
        // The worker received D then A, the order shown on screen. Each is 1 second long, which
        // matches the 2.0-second output.
        assertEquals(listOf("D", "A"), paths)
        assertEquals(2.0, durationOf(File(StorageRepository().mergePath, "joined.mp3")), 0.15)
    }

    @Test
    fun emptyNameQueuesNothingAndAddKeepsTheFilesChecked() {
        val (activity, _) = openMergeScreen("A", "C")
        activity.mergeWithName("")
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(AudioProcessingWorker::class.java.name).get().isEmpty())

        // fab_add reopens the picker in MERGE mode, carrying the files already on the merge
        // screen, A and C.
        activity.findViewById<FloatingActionButton>(R.id.fab_add).performClick()
        idle()
        val picker = activity.currentFragment as PickAudioFragment
        val args = PickAudioFragmentArgs.fromBundle(picker.requireArguments())
        assertEquals(PickAudioFragment.Action.MERGE, args.action)
        assertEquals(listOf("A", "C"), args.files!!.map { it.name })
        val list = activity.findViewById<RecyclerView>(R.id.list_items_fragment_pick)
        waitUntil { list.findViewHolderForAdapterPosition(3) != null }
        // The picker lists A, B, C, D, so only positions 0 and 2 start out checked.
        assertEquals(listOf(true, false, true, false), (0..3).map { list.row(it).findViewById<CheckBox>(R.id.checkbox_select).isChecked })
    }
}
