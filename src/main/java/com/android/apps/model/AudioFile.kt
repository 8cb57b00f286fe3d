/*
 * Parcelable model of an audio file, built by the scans and passed between screens inside
 * navigation argument bundles. Name and path are mutable so that a rename updates the same object
 * other lists hold. The derived strings format the duration and size for display.
 */
package com.android.apps.model

import android.content.Context
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.os.Parcel
import android.os.Parcelable
import android.text.format.DateUtils
import android.text.format.Formatter

/**
 * An audio file: [duration] in milliseconds, [size] in bytes. Rename changes [name] and [path].
 */
class AudioFile(
    val id: Long,
    var name: String,
    var path: String,
    val duration: Int,
    val size: Long,
    val thumbnail: Bitmap? = null
) : Parcelable {

    /**
     * Milliseconds are cut to whole seconds before formatting, so 125900 ms is formatted as 125
     * seconds, that is two minutes and five seconds.
     */
    val durationString: String get() = DateUtils.formatElapsedTime(duration / 1000L)

    fun getReadableSize(context: Context): String = Formatter.formatFileSize(context, size)

    /** The system's default ringtone is a media uri ending with this file's id. */
    fun isDefaultRingtone(context: Context): Boolean =
        RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)
            ?.lastPathSegment == id.toString()

    /**
     * The write order here must match the read order in createFromParcel exactly. The thumbnail
     * Bitmap is written as a nested Parcelable and may be null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeString(path)
        parcel.writeInt(duration)
        parcel.writeLong(size)
        parcel.writeParcelable(thumbnail, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AudioFile> {
        /**
         * Reads in the same order as writeToParcel. The !! on name and path holds because both are
         * non-null properties when written.
         */
        override fun createFromParcel(parcel: Parcel) = AudioFile(
            parcel.readLong(),
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readLong(),
            parcel.readParcelable(Bitmap::class.java.classLoader)
        )

        override fun newArray(size: Int): Array<AudioFile?> = arrayOfNulls(size)
    }
}
