/*
 * Shared Robolectric helpers for the app's tests. TableProvider keeps ContentProvider rows in
 * memory, and audioFiles and addAudio fill it with MediaStore-style audio rows and their files
 * while telling ShadowMediaPlayer each file's length. idle, waitUntil and awaitWork run the main
 * looper, and the last two also sleep in real time so background threads and WorkManager jobs can
 * progress. startApp, navHost and currentFragment reach the activity's navigation state, and the
 * list and dialog helpers drive rows, popups and name prompts. makeMp3 and durationOf call the
 * machine's ffmpeg and ffprobe.
 */
package com.android.apps

import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.android.apps.views.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The host's databases: a table of rows held in memory, served for one authority. */
class TableProvider : ContentProvider() {
    /**
     * Each row maps column names to values; insert and addAudio both store _id as a Long, the type
     * insert casts to.
     */
    val rows = mutableListOf<MutableMap<String, Any?>>()

    override fun onCreate() = true

    /**
     * Only the column name before " =" is read, and the row value's string form is compared with
     * the first argument. For example, "title = ?" with ["Song"] keeps rows whose title is Song,
     * and a null selection keeps every row.
     */
    private fun matching(selection: String?, args: Array<out String>?) = rows.filter { row ->
        selection == null || row[selection.substringBefore(" =").trim()]?.toString() == args!![0]
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // A numeric last path segment, as in .../audio/3, narrows the result to the row whose _id
        // is 3.
        val id = uri.lastPathSegment?.toLongOrNull()
        val found = matching(selection, args).filter { id == null || it["_id"] == id }
        // Without a projection the columns come from the first found row; with no rows, a lone _id
        // column gives an empty cursor. A column a row lacks comes out null.
        val columns = projection ?: found.firstOrNull()?.keys?.toTypedArray() ?: arrayOf("_id")
        return MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // New ids follow the largest _id present, so ids 1 and 4 give 5, and an empty table gives
        // 1.
        val id = (rows.maxOfOrNull { it["_id"] as Long } ?: 0L) + 1
        // _id is put after the supplied values, so any _id the caller passes is replaced.
        rows += values!!.keySet().associateWith { values.get(it) }.toMutableMap().apply { put("_id", id) }
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * Writes each value into every matching row and returns how many matched; the uri plays no
     * part.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        matching(selection, args).onEach { row -> values!!.keySet().forEach { row[it] = values.get(it) } }.size

    /**
     * No row is removed; each delete reports zero.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null

    companion object {
        /**
         * Robolectric creates the provider and registers it under the authority, so resolver calls
         * for it reach the returned instance.
         */
        fun register(authority: String): TableProvider =
            Robolectric.buildContentProvider(TableProvider::class.java)
                .create(ProviderInfo().apply { this.authority = authority }).get()
    }
}

/**
 * Runs the tasks queued on the main looper that are due now.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the main looper run (and its clock go on) until [condition] holds. */
fun waitUntil(condition: () -> Boolean) {
    // At most 300 rounds. Each round advances looper time by 50 ms (15 s in all), checks the
    // condition, then sleeps 20 ms of real time.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(20)
    }
    error("condition not met")
}

/**
 * Only rows the RecyclerView has bound have a holder; any other position throws here.
 */
fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

/** Clicks [title] in the first row's popup menu; returns the dialog it opens, if any. */
fun RecyclerView.popup(title: String): androidx.appcompat.app.AlertDialog? {
    row(0).findViewById<ImageView>(R.id.image_button_action).performClick()
    val popup = ShadowPopupMenu.getLatestPopupMenu()
    // Throws NoSuchElementException when no item has exactly this title.
    val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
    shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
    idle()
    // Only an AppCompat AlertDialog is returned; any other latest dialog, or none, gives null.
    return ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog
}

fun RecyclerView.titles(): List<String> =
    (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.text_title).text.toString() }

/** Audio files for the MediaStore rows, each known to the player with [durationMs]. */
fun audioFiles(media: TableProvider, vararg titles: String, durationMs: Int = 5000): List<File> = titles.map { title ->
    File(RuntimeEnvironment.getApplication().filesDir, "$title.mp3").apply {
        // An existing file keeps its content, such as an mp3 made earlier; a new one holds just
        // the title text.
        if (!exists()) writeText(title)
        media.addAudio(this, title, durationMs)
        // A MediaPlayer opened on this path then reports durationMs, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(absolutePath), ShadowMediaPlayer.MediaInfo(durationMs, 0))
    }
}

/** Makes a sine tone of [seconds] as an mp3 with the machine's ffmpeg. */
fun makeMp3(file: File, seconds: Int, frequency: Int = 440): File {
    file.parentFile!!.mkdirs()
    val process = ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=$frequency:duration=$seconds", file.path)
        .redirectErrorStream(true).start()
    // The output is drained before waiting, so a full pipe cannot stall ffmpeg.
    process.inputStream.readBytes()
    check(process.waitFor() == 0) { "ffmpeg could not make $file" }
    return file
}

fun durationOf(file: File): Double {
    val process = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path).start()
    // With csv=p=0, ffprobe prints only the seconds, for example 5.000000, which parses as the
    // Double.
    return process.inputStream.bufferedReader().readText().trim().toDouble()
}

/** A media row for [file], as the MediaStore lists audio. */
fun TableProvider.addAudio(file: File, title: String, durationMs: Int) {
    // _ID is the row count plus one, as a Long.
    rows += mutableMapOf(
        MediaStore.Audio.Media._ID to rows.size + 1L, MediaStore.Audio.Media.TITLE to title,
        MediaStore.Audio.Media.DATA to file.absolutePath, MediaStore.Audio.Media.DURATION to durationMs,
        MediaStore.Audio.Media.SIZE to file.length()
    )
}

/** Forgets the WorkManager of an earlier test, and its finished work, so that this test's app makes its own. */
fun freshWorkManager() {
    // Clears the static default instance by reflection, so the following getInstance builds a new
    // one for this test's application.
    WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    WorkManager.getInstance(RuntimeEnvironment.getApplication()).pruneWork().result.get()
}

/** Idles the main looper until every queued work has ended, then gives their states. */
fun awaitWork(): List<WorkInfo.State> {
    val manager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
    repeat(600) {
        idle()
        // WorkManager tags every request with its worker's class name, so this finds all
        // AudioProcessingWorker jobs.
        val infos = manager.getWorkInfosByTag(com.android.apps.work.AudioProcessingWorker::class.java.name).get(5, TimeUnit.SECONDS)
        // An empty list keeps waiting, so if no work is ever queued the call fails after 600
        // rounds (about 30 s of sleep).
        if (infos.isNotEmpty() && infos.all { it.state.isFinished }) return infos.map { it.state }
        Thread.sleep(50)
    }
    error("work did not finish")
}

/** Taps the toolbar's [item], types [name] into the name dialog and confirms it. */
fun MainActivity.confirmName(toolbar: Int, item: Int, name: String) {
    // The item must open a platform android.app.AlertDialog, or the cast below throws.
    findViewById<Toolbar>(toolbar).menu.performIdentifierAction(item, 0)
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    dialog.findViewById<EditText>(R.id.text_input_name).setText(name)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

/**
 * setup() takes the activity through create, start and resume, and idle then runs what those steps
 * posted.
 */
fun startApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

val MainActivity.navHost: NavHostFragment
    get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

/**
 * The primary navigation fragment is the nav host's current destination; the call throws if none
 * is set.
 */
val MainActivity.currentFragment: Fragment
    get() = navHost.childFragmentManager.primaryNavigationFragment!!
