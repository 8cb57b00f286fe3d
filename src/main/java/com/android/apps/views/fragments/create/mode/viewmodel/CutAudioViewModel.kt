/*
 * Holds the start and end of a selected audio range, and their difference, as LiveData read
 * through the getters. Each update method sets its value on viewModelScope, then recomputes total
 * as end minus start.
 */
package com.android.apps.views.fragments.create.mode.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CutAudioViewModel : ViewModel() {

    /**
     * All three start at 0L, so the !! reads in the update methods find a value.
     */
    private val startData = MutableLiveData<Long>().apply { value = 0L }
    private val endData = MutableLiveData<Long>().apply { value = 0L }
    private val totalData = MutableLiveData<Long>().apply { value = 0L }

    fun getStart(): LiveData<Long> = startData

    fun getEnd(): LiveData<Long> = endData

    fun getTotal(): LiveData<Long> = totalData

    override fun onCleared() {
        viewModelScope.cancel()
    }

    fun updateEnd(value: Long) {
        viewModelScope.launch {
            endData.value = value
            // Total is the length of the selected range
            totalData.value = endData.value!! - startData.value!!
        }
    }

    fun updateStart(value: Long) {
        viewModelScope.launch {
            startData.value = value
            // For example, end 9000 and start 3000 give a total of 6000, while start 3000 with end
            // still 0 gives -3000.
            totalData.value = endData.value!! - startData.value!!
        }
    }

    class Factory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return CutAudioViewModel() as T
        }
    }
}
