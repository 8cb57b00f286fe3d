/*
 * Required navigation argument for the merge screen: the files to merge, stored under files as a
 * Parcelable array. fromBundle rejects both a missing key and a null value with
 * IllegalArgumentException.
 */
package com.android.apps.views.fragments.create.mode

import android.os.Bundle
import androidx.navigation.NavArgs
import com.android.apps.model.AudioFile

data class MergeAudioFragmentArgs(
    val files: Array<AudioFile>
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putParcelableArray("files", this.files)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MergeAudioFragmentArgs {
            // Set before reading so the AudioFile elements can be unparceled.
            bundle.classLoader = MergeAudioFragmentArgs::class.java.classLoader
            if (!bundle.containsKey("files")) {
                throw IllegalArgumentException("Required argument \"files\" is missing and does not have an android:defaultValue")
            }
            // The stored array is typed as Parcelable[], so each element is cast.
            val __files = bundle.getParcelableArray("files")?.map { it as AudioFile }?.toTypedArray()
                ?: throw IllegalArgumentException("Argument \"files\" is marked as non-null but was passed a null value.")
            // The array keeps the order in which the files were put into the bundle.
            return MergeAudioFragmentArgs(__files)
        }
    }
}
