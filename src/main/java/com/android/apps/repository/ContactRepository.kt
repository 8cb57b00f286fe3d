/*
 * Reads the contacts with their custom ringtones and writes a new ringtone back through the
 * contacts provider. getContentUriForAudioFile turns an audio file into a MediaStore uri through
 * RingtoneRepository.
 */
package com.android.apps.repository

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract.Contacts
import com.android.apps.model.AudioFile
import com.android.apps.model.Contact

class ContactRepository(context: Context) {

    /**
     * Every Contact.Ringtone built here keeps this context, so the application context is held
     * rather than the caller's.
     */
    private val context = context.applicationContext

    /** The contacts, by name, with their own ringtone where they have one. */
    fun callScanContact(): List<Contact> {
        val projection = arrayOf(Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI, Contacts.CUSTOM_RINGTONE)
        return context.contentResolver.query(Contacts.CONTENT_URI, projection, null, null, "${Contacts.DISPLAY_NAME} ASC")
            ?.use { cursor ->
                generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                    // Indexes follow the projection. A null display name becomes empty, and a null
                    // custom ringtone leaves Ringtone.uri null, which the model treats as the
                    // default.
                    Contact(it.getLong(0), it.getString(1) ?: "", it.getString(2), Contact.Ringtone(context, it.getString(3)))
                }.toList()
            } ?: emptyList()
    }

    /** Writes the contact's ringtone; gives [uri] back, or null when no row changed. */
    fun updateRingtone(contact: Contact, uri: String): String? {
        val values = ContentValues().apply { put(Contacts.CUSTOM_RINGTONE, uri) }
        // Matches the contact by id; rows is the count the provider reports as changed.
        val rows = context.contentResolver.update(Contacts.CONTENT_URI, values, "${Contacts._ID} = ?", arrayOf(contact.id.toString()))
        return if (rows > 0) uri else null
    }

    /**
     * May insert a new MediaStore row when the file's path isn't in the audio table yet.
     */
    fun getContentUriForAudioFile(audio: AudioFile): Uri = RingtoneRepository(context).getMediaUri(audio.path)
}
