/*
 * Moves the arguments of the pick-audio screen into and out of an Android Bundle under the keys
 * "multiple", "action" and "files". toBundle writes all three keys. fromBundle reads them back:
 * multiple becomes false and files becomes null when their key is absent, and a missing or null
 * action throws. Both directions check at runtime whether PickAudioFragment.Action is Parcelable
 * or Serializable, and that check decides how action is stored and whether it can be read at all.
 */
package com.android.apps.views.fragments.pick

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.android.apps.model.AudioFile
import java.io.Serializable

data class PickAudioFragmentArgs(
  val multiple: Boolean = false,
  val action: PickAudioFragment.Action,
  val files: Array<AudioFile>? = null
) : NavArgs {
  fun toBundle(): Bundle {
    val result = Bundle()
    result.putBoolean("multiple", this.multiple)
    // Parcelable is tested first, so an Action type that implements both interfaces is stored as a
    // Parcelable.
    if (Parcelable::class.java.isAssignableFrom(PickAudioFragment.Action::class.java)) {
      result.putParcelable("action", this.action as Parcelable)
    } else if (Serializable::class.java.isAssignableFrom(PickAudioFragment.Action::class.java)) {
      result.putSerializable("action", this.action as Serializable)
    } else {
      throw UnsupportedOperationException(PickAudioFragment.Action::class.java.name +
          " must implement Parcelable or Serializable or must be an Enum.")
    }
    // A null files array is still written under its key, so fromBundle finds the key, gets null
    // from getParcelableArray, and ends with null files.
    result.putParcelableArray("files", this.files)
    return result
  }

  companion object {
    @JvmStatic
    fun fromBundle(bundle: Bundle): PickAudioFragmentArgs {
      // The bundle needs this class loader to unparcel app types such as AudioFile and the action.
      bundle.classLoader = PickAudioFragmentArgs::class.java.classLoader
      val __multiple : Boolean
      // A missing key falls back to false, which matches the constructor's default.
      if (bundle.containsKey("multiple")) {
        __multiple = bundle.getBoolean("multiple")
      } else {
        __multiple = false
      }
      val __action : PickAudioFragment.Action?
      if (bundle.containsKey("action")) {
        if (Parcelable::class.java.isAssignableFrom(PickAudioFragment.Action::class.java) ||
            Serializable::class.java.isAssignableFrom(PickAudioFragment.Action::class.java)) {
          // The cast is to a nullable type, so a stored null passes it and is rejected by the
          // explicit null check below.
          __action = bundle.get("action") as PickAudioFragment.Action?
        } else {
          throw UnsupportedOperationException(PickAudioFragment.Action::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        if (__action == null) {
          throw IllegalArgumentException("Argument \"action\" is marked as non-null but was passed a null value.")
        }
      } else {
        // Action has no default value, so a bundle without this key cannot produce arguments.
        throw IllegalArgumentException("Required argument \"action\" is missing and does not have an android:defaultValue")
      }
      val __files : Array<AudioFile>?
      if (bundle.containsKey("files")) {
        // Each element is cast individually; the stored array is typed as Parcelable[]
        __files = bundle.getParcelableArray("files")?.map { it as AudioFile }?.toTypedArray()
      } else {
        __files = null
      }
      // The values are passed by position in the constructor's order: multiple, action, files.
      return PickAudioFragmentArgs(__multiple, __action, __files)
    }
  }
}
