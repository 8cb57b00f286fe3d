/*
 * Builds the navigation directions that leave the pick screen. Each factory pairs an action id
 * from the navigation graph with the argument bundle that its destination reads back. The
 * constructor is private, so these companion functions are the only way to build them.
 */
package com.android.apps.views.fragments.pick

import androidx.navigation.NavDirections
import com.android.apps.R
import com.android.apps.model.AudioFile
import com.android.apps.views.fragments.Direction
import com.android.apps.views.fragments.create.mode.CutAudioFragmentArgs
import com.android.apps.views.fragments.create.mode.MergeAudioFragmentArgs

class PickAudioFragmentDirections private constructor() {
    companion object {
        /**
         * Wraps the single chosen file in CutAudioFragmentArgs. The cut screen then restores it
         * with fromBundle.
         */
        fun actionPickAudioFragmentToCutAudioFragment(audioFile: AudioFile): NavDirections =
            Direction(R.id.action_pickAudioFragment_to_cutAudioFragment, CutAudioFragmentArgs(audioFile).toBundle())

        fun actionPickAudioFragmentToMergeAudioFragment(files: Array<AudioFile>): NavDirections =
            Direction(R.id.action_pickAudioFragment_to_mergeAudioFragment, MergeAudioFragmentArgs(files).toBundle())
    }
}
