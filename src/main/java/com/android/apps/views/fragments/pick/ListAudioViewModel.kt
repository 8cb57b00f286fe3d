/*
 * Holds the device's audio list for the picker screens and loads it from AudioScanRepository when
 * asked. Each scan call starts a new coroutine in viewModelScope, which is cancelled when the view
 * model is cleared. The result replaces the whole list.
 */
package com.android.apps.views.fragments.pick

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.android.apps.model.AudioFile
import com.android.apps.repository.AudioScanRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ListAudioViewModel(
    private val audioScanRepository: AudioScanRepository
) : ViewModel() {

    private val _listAudio = MutableLiveData<List<AudioFile>>()
    val listAudio: LiveData<List<AudioFile>> get() = _listAudio

    /** Scans on the IO dispatcher; the result is set back on the main thread. */
    fun scan() {
        viewModelScope.launch {
            // Overlapping calls each set the value when they finish, so the scan that finishes
            // last wins.
            _listAudio.value = withContext(Dispatchers.IO) {
                audioScanRepository.scan()
            }
        }
    }

    /**
     * Needed because the view model takes a constructor argument. create returns a
     * ListAudioViewModel whatever class is asked for.
     */
    class Factory(private val audioScanRepository: AudioScanRepository) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ListAudioViewModel(audioScanRepository) as T
        }
    }
}
