/*
 * Holds the list of audio files found in a chosen folder so the screen can observe it through
 * items. updateCurrentFolder stores the folder on the view model's coroutine scope and then asks
 * the repository to scan it. The scan result is delivered on the Android main thread: a success
 * replaces the list, and an error empties it. Every scan's subscription joins one
 * CompositeDisposable, and onCleared cancels the coroutine scope and disposes these subscriptions
 * together.
 */
package com.android.apps.views.fragments.output

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.android.apps.model.AudioFile
import com.android.apps.repository.AudioScanRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class OutputFragmentViewModel(private val audioScanRepository: AudioScanRepository) : ViewModel() {

    /**
     * NewInstanceFactory can only call a no-argument constructor, so this factory passes the
     * repository in itself; the unchecked cast holds only when OutputFragmentViewModel is the
     * class requested.
     */
    class Factory(private val audioScanRepository: AudioScanRepository) :
        ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return OutputFragmentViewModel(audioScanRepository) as T
        }
    }

    private val _currentFolder = MutableLiveData<File>()
    /**
     * Starting with an empty list gives observers a non-null value before any scan has finished.
     */
    private val _items = MutableLiveData<List<AudioFile>>().apply { value = emptyList() }
    val items: LiveData<List<AudioFile>> get() = _items
    private val disposables = CompositeDisposable()

    fun updateCurrentFolder(file: File) {
        viewModelScope.launch {
            // The folder must be set before scanFolder runs, because scanFolder reads it back from
            // _currentFolder rather than taking a parameter.
            _currentFolder.value = file
            scanFolder()
        }
    }

    private fun scanFolder() {
        // With no folder set, nothing is scanned and the current list stays as it is.
        if (_currentFolder.value != null) {
            disposables.add(audioScanRepository.scanFolder(_currentFolder.value!!)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { list ->
                    viewModelScope.launch { _items.value = list }
                }
                // A folder that can't be read lists nothing.
                .subscribe({}, { _items.value = emptyList() }))
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling the scope drops list updates that were launched but have not run yet.
        viewModelScope.cancel()
        disposables.dispose()
    }
}
