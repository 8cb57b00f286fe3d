/*
 * Navigation arguments for the contact screen: what to do and, optionally, the audio file to act
 * on. They are packed into a Bundle and read back from it under the keys action and audioFile.
 */
package com.android.apps.views.fragments.contact

import android.os.Bundle
import androidx.navigation.NavArgs
import com.android.apps.model.AudioFile

data class ContactFragmentArgs(
    val action: ContactFragment.Action = ContactFragment.Action.DEFAULT,
    val audioFile: AudioFile? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // An enum is Serializable, AudioFile is Parcelable.
        result.putSerializable("action", this.action)
        result.putParcelable("audioFile", this.audioFile)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ContactFragmentArgs {
            // The class loader is set so the Parcelable AudioFile can be unparceled from the
            // bundle.
            bundle.classLoader = ContactFragmentArgs::class.java.classLoader
            // Missing keys fall back to the constructor defaults.
            val __action = bundle.get("action") as ContactFragment.Action? ?: ContactFragment.Action.DEFAULT
            // A missing audioFile key reads as null.
            val __audioFile = bundle.get("audioFile") as AudioFile?
            return ContactFragmentArgs(__action, __audioFile)
        }
    }
}
