package com.android.apps.model

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore

/**
 * A contact and its own ringtone; [ringtone] has no uri when the contact rings with the default.
 */
class Contact(
    val id: Long,
    val name: String,
    val thumbnailUri: String?,
    val ringtone: Ringtone
) {

    fun setRingtone(uri: String) {
        ringtone.uri = uri
    }

    class Ringtone(private val context: Context, var uri: String?) {

        val isDefault: Boolean get() = uri == null

        /** Title of the contact's ringtone, or of the system's default one. */
        fun getTitle(): String {
            val ringtoneUri = uri?.let(Uri::parse)
                ?: RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
                ?: return ""
            return context.contentResolver
                .query(ringtoneUri, arrayOf(MediaStore.MediaColumns.TITLE), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
                ?: ringtoneUri.lastPathSegment.orEmpty()
        }
    }
}
