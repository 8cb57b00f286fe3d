/*
 * Covers the cut flow end to end. openCutScreen makes a 5-second mp3, registers it as the only
 * media row and taps through home and the picker to reach the cut screen. The tests then move the
 * MultiSlider thumbs, read the time labels and confirm a name. The queued AudioProcessingWorker
 * has to write an output of the selected length and post a notification with its result. A final
 * case enqueues the worker directly with a source path that does not exist.
 */
package com.android.apps

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.android.apps.repository.StorageRepository
import com.android.apps.views.MainActivity
import com.android.apps.views.fragments.pick.PickAudioFragment
import com.android.apps.work.AudioProcessingWorker
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.apptik.widget.MultiSlider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CutAudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val media = TableProvider.register("media")

    @Before
    fun setUp() {
        // Runs before anything is enqueued, because these tests count all work under the worker's
        // tag and expect it to be empty after a refused name.
        freshWorkManager()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * The mp3 is 5 seconds long, which is why the end label first reads "End: 00:05". The picker
     * holds one row, so position 0 is Alpha.
     */
    private fun openCutScreen(): MainActivity {
        makeMp3(File(app.filesDir, "Alpha.mp3"), 5)
        audioFiles(media, "Alpha")
        val activity = startApp().get()
        activity.findViewById<View>(R.id.button_cut).performClick()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.list_items_fragment_pick)
        waitUntil { list.findViewHolderForAdapterPosition(0) != null }
        list.row(0).performClick()
        idle()
        return activity
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads the text extra of the most recently posted notification, which is where the worker
     * reports its outcome.
     */
    private fun latestNotification() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.last()
            .extras.getString("android.text")

    private fun MainActivity.cutWithName(name: String) = confirmName(R.id.toolbar_fragment_cut, R.id.menu_action_cut, name)

    @Test
    fun cutScreenQueuesWorkThatWritesTheRange() {
        val activity = openCutScreen()
        val slider = activity.findViewById<MultiSlider>(R.id.seek_audio)
        // Thumb 0 is the start and thumb 1 is the end, so 1000 ms to 3000 ms selects 2 seconds.
        // The output duration is checked against that value within 0.15 s.
        slider.getThumb(0).value = 1000
        slider.getThumb(1).value = 3000
        idle()

        // An empty name leaves the cut screen open and queues no work.
        activity.cutWithName("")
        assertTrue(activity.currentFragment.javaClass.simpleName == "CutAudioFragment")
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(AudioProcessingWorker::class.java.name).get().isEmpty())

        // A valid name shows the start toast, returns to the picker and queues one job. That job
        // must succeed and write ringtone.mp3 to cutPath.
        activity.cutWithName("ringtone")
        assertEquals("Start cutting audio files", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.currentFragment is PickAudioFragment)
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), awaitWork())
        val output = File(StorageRepository().cutPath, "ringtone.mp3")
        assertEquals(2.0, durationOf(output), 0.15)
        assertEquals("Convert successfully", latestNotification())
    }

    @Test
    fun thumbsSetStartEndAndTotalAroundThePositionThumb() {
        val activity = openCutScreen()
        val slider = activity.findViewById<MultiSlider>(R.id.seek_audio)
        assertEquals("End: 00:05", activity.text(R.id.text_end_time))
        // Thumbs at 1000 and 4000 give Start 00:01, End 00:04 and a total of 4000 − 1000 = 3000
        // ms, shown as 00:03.
        slider.getThumb(0).value = 1000
        slider.getThumb(1).value = 4000
        idle()
        assertEquals("Start: 00:01", activity.text(R.id.text_start_time))
        assertEquals("End: 00:04", activity.text(R.id.text_end_time))
        assertEquals("00:03", activity.text(R.id.text_total))

        // Playing adds a third thumb between start and end, so thumb 1 is now the play position
        // and thumb 2 is the end.
        activity.findViewById<FloatingActionButton>(R.id.fab_play).performClick()
        idle()
        assertEquals(3, slider.getNumberOfThumb())
        // Moving the position thumb leaves End at 00:04.
        slider.getThumb(1).value = 2000
        idle()
        assertEquals("End: 00:04", activity.text(R.id.text_end_time))
        // Moving thumb 2, the end, to 3000 gives End 00:03 and a total of 3000 − 1000 = 2000 ms.
        slider.getThumb(2).value = 3000
        idle()
        assertEquals("End: 00:03", activity.text(R.id.text_end_time))
        assertEquals("00:02", activity.text(R.id.text_total))

        // When playback ends the extra thumb is removed, so thumb 1 is the end again and keeps
        // 3000.
        waitUntil { slider.getNumberOfThumb() == 2 }
        assertEquals(3000, slider.getThumb(1).value)
    }

    @Test
    fun workerFailsOnAMissingSource() {
        // Enqueues a cut job with hand-made input. The job must fail, report the failure in a
        // notification and leave no "missing.mp3" in cutPath.
        WorkManager.getInstance(app).enqueue(
            OneTimeWorkRequestBuilder<AudioProcessingWorker>().setInputData(
                workDataOf(
                    AudioProcessingWorker.KEY_ACTION to AudioProcessingWorker.ACTION_CUT,
                    AudioProcessingWorker.ARGS_KEY_FILE to "/nowhere/missing.mp3",
                    AudioProcessingWorker.ARGS_KEY_END to 2L,
                    AudioProcessingWorker.ARGS_KEY_NAME to "missing"
                )
            ).build()
        )
        assertEquals(listOf(WorkInfo.State.FAILED), awaitWork())
        assertEquals("Failed to convert", latestNotification())
        assertFalse(File(StorageRepository().cutPath, "missing.mp3").exists())
    }
}
