/*
 * Builds AudioFile lists from two sources: the MediaStore audio table, and the plain files of one
 * folder. Both go through readMetadata, which opens each file with MediaMetadataRetriever, so the
 * cost grows with the number of files. scan takes the duration from the MediaStore row and only
 * the album art from readMetadata, and it blocks its caller. scanFolder takes both values from
 * readMetadata and returns a Single subscribed on the io scheduler.
 */
package com.android.apps.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.provider.MediaStore
import com.android.apps.model.AudioFile
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.io.File

class AudioScanRepository(private val context: Context) {

    /** The device's audio, from the MediaStore, by title. */
    fun scan(): List<AudioFile> {
        // The column indexes read below follow this order: 0 id, 1 title, 2 file path, 3 duration,
        // 4 size.
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE
        )
        // A null cursor gives an empty list; the use block closes the cursor after the rows are
        // read.
        return context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null,
            "${MediaStore.Audio.Media.TITLE} ASC"
        )?.use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                val path = it.getString(2)
                AudioFile(it.getLong(0), it.getString(1), path, it.getInt(3), it.getLong(4), readMetadata(path).second)
            }.toList()
        } ?: emptyList()
    }

    /** The files of one folder, by name; the id of each is made from its path. */
    fun scanFolder(folder: File): Single<List<AudioFile>> = Single.fromCallable {
        // listFiles returns null for a missing or unreadable folder, which orEmpty turns into an
        // empty list. Subfolders are dropped.
        folder.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.map {
            val (duration, thumbnail) = readMetadata(it.absolutePath)
            // The id is the path's 32-bit hashCode widened to Long, so the same path always gets
            // the same id.
            AudioFile(it.absolutePath.hashCode().toLong(), it.nameWithoutExtension, it.absolutePath, duration, it.length(), thumbnail)
        }
    }.subscribeOn(Schedulers.io())

    /** Duration in milliseconds and album art, where the file has them. */
    private fun readMetadata(path: String): Pair<Int, Bitmap?> {
        // A new retriever is made for each file and is released in finally, even when
        // setDataSource throws.
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            // A missing or non-numeric duration tag gives 0. The art is decoded from the embedded
            // picture bytes, and is null when the file has none.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull() ?: 0
            duration to retriever.embeddedPicture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        } catch (e: RuntimeException) {
            // A file the retriever can't open still appears in the list, with 0 ms and no art.
            0 to null
        } finally {
            retriever.release()
        }
    }
}
