/*
 * Sets a file as the system default ringtone, alarm or notification sound, after first resolving
 * its MediaStore uri. getMediaUri looks the path up in the audio table. If no row has it, a row
 * flagged for all three uses is inserted, and a plain file uri is used when the insert returns
 * null.
 */
package com.android.apps.repository

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/**
 * Makes a file the system's default ringtone, alarm or notification sound.
 */
class RingtoneRepository(private val context: Context) {

    fun setAsRingtone(path: String, id: Long) = setDefault(RingtoneManager.TYPE_RINGTONE, path)

    fun setAsAlarm(path: String, id: Long) = setDefault(RingtoneManager.TYPE_ALARM, path)

    fun setAsNotification(path: String, id: Long) = setDefault(RingtoneManager.TYPE_NOTIFICATION, path)

    private fun setDefault(type: Int, path: String) {
        // setActualDefaultRingtoneUri writes system settings, which requires the app to hold the
        // permission to write settings.
        RingtoneManager.setActualDefaultRingtoneUri(context, type, getMediaUri(path))
    }

    /** The file's MediaStore uri; a file the MediaStore doesn't hold yet is added to it. */
    fun getMediaUri(path: String): Uri {
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        // Exact match on the DATA column, so the path has to be written the same way the
        // MediaStore stored it.
        val id = context.contentResolver.query(
            uri, arrayOf(MediaStore.Audio.Media._ID), "${MediaStore.Audio.Media.DATA} = ?", arrayOf(path), null
        )?.use { if (it.moveToFirst()) it.getLong(0) else null }
        if (id != null) return ContentUris.withAppendedId(uri, id)

        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DATA, path)
            put(MediaStore.Audio.Media.TITLE, File(path).nameWithoutExtension)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
            // These flags make the new row usable as a ringtone, an alarm and a notification
            // sound.
            put(MediaStore.Audio.Media.IS_RINGTONE, true)
            put(MediaStore.Audio.Media.IS_ALARM, true)
            put(MediaStore.Audio.Media.IS_NOTIFICATION, true)
        }
        return context.contentResolver.insert(uri, values) ?: Uri.fromFile(File(path))
    }
}
