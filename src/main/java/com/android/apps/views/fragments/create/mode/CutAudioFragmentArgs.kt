/*
 * Converts the single required audioFile navigation argument to and from a Bundle under the
 * "audioFile" key. toBundle stores it as Parcelable or Serializable, depending on which interface
 * AudioFile implements. fromBundle reads the same key back and throws IllegalArgumentException
 * when the key is missing or holds null.
 */
package com.android.apps.views.fragments.create.mode

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.android.apps.model.AudioFile
import java.io.Serializable

data class CutAudioFragmentArgs(
    val audioFile: AudioFile
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is tested first, so a type implementing both is stored as Parcelable; if
        // neither applies, nothing is written and the call throws.
        if (Parcelable::class.java.isAssignableFrom(AudioFile::class.java)) {
            result.putParcelable("audioFile", this.audioFile as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AudioFile::class.java)) {
            result.putSerializable("audioFile", this.audioFile as Serializable)
        } else {
            throw UnsupportedOperationException(AudioFile::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): CutAudioFragmentArgs {
            // The class loader is set before any read so the stored AudioFile class can be
            // resolved when it is unpacked.
            bundle.classLoader = CutAudioFragmentArgs::class.java.classLoader
            val __audioFile : AudioFile?
            if (bundle.containsKey("audioFile")) {
                if (Parcelable::class.java.isAssignableFrom(AudioFile::class.java) ||
                        Serializable::class.java.isAssignableFrom(AudioFile::class.java)) {
                    __audioFile = bundle.get("audioFile") as AudioFile?
                } else {
                    throw UnsupportedOperationException(AudioFile::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that is present but holds null is still rejected, because audioFile is
                // non-null.
                if (__audioFile == null) {
                    throw IllegalArgumentException("Argument \"audioFile\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"audioFile\" is missing and does not have an android:defaultValue")
            }
            return CutAudioFragmentArgs(__audioFile)
        }
    }
}
