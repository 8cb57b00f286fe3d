/*
 * Holds the contact list plus the user's chosen contact and audio file, and applies the chosen
 * audio as that contact's ringtone. Contacts load once through the repository when the view model
 * is created. updateRingtone reads both selections, so both must be set first, and it clears them
 * with reset afterwards.
 */
package com.android.apps.views.fragments.contact

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.android.apps.model.AudioFile
import com.android.apps.model.Contact
import com.android.apps.repository.ContactRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactViewModel(
    private val contactRepository: ContactRepository
) : ViewModel() {

    private val _contacts = MutableLiveData<List<Contact>>()
    val contact: LiveData<List<Contact>> get() = _contacts

    private val _selectedContact = MutableLiveData<Contact?>()
    fun getSelectedContact(): LiveData<Contact?> = _selectedContact

    private val _selectedAudioFile = MutableLiveData<AudioFile?>()
    fun getSelectedAudio(): LiveData<AudioFile?> = _selectedAudioFile

    init {
        viewModelScope.launch {
            // The scan runs on the IO dispatcher, but its result is assigned after withContext
            // returns, back in viewModelScope's main-thread context as LiveData.value requires.
            _contacts.value = withContext(Dispatchers.IO) {
                contactRepository.callScanContact()
            }
        }
    }

    fun reset() {
        updateSelectedContact(null)
        updateSelectedAudioFile(null)
    }

    fun updateSelectedAudioFile(audioFile: AudioFile?) {
        // Launching in viewModelScope keeps the write on the main thread.
        viewModelScope.launch {
            _selectedAudioFile.value = audioFile
        }
    }

    fun updateSelectedContact(contact: Contact?) {
        viewModelScope.launch {
            _selectedContact.value = contact
        }
    }

    fun updateRingtone(onSuccess: () -> Unit, onFailed: () -> Unit) {
        viewModelScope.launch {
            // If either selection is null, nothing happens and neither callback runs.
            if (_selectedContact.value != null && _selectedAudioFile.value != null) {
                val newUri = contactRepository.updateRingtone(
                    _selectedContact.value!!,
                    contactRepository.getContentUriForAudioFile(
                        _selectedAudioFile.value!!
                    ).toString()
                )

                // A null URI from the repository counts as failure. Either way, both selections
                // are cleared after the callback.
                if (newUri != null) {
                    _selectedContact.value?.let { contact ->
                        contact.setRingtone(newUri)
                    }
                    onSuccess()
                    reset()
                } else {
                    onFailed()
                    reset()
                }
            }
        }
    }

    class Factory(private val contactRepository: ContactRepository) : ViewModelProvider.NewInstanceFactory() {

        /**
         * modelClass is ignored and every request gets a ContactViewModel, so the unchecked cast
         * holds only when that class is asked for.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ContactViewModel(contactRepository) as T
        }
    }
}
