/*
 * Fetches a list of versions from the network client and exposes the result to the UI as read-only
 * state flows: the list, an error message, a loading flag and a short-lived refresh-success flag.
 * Each run of fetchVersions sets loading, clears the error and success flags, stores either the
 * versions or the server message, then clears loading.
 */
package com.galleren.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galleren.app.model.VersionInfo
import com.galleren.app.network.RetrofitClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel : ViewModel() {
    
    private val _versions = MutableStateFlow<List<VersionInfo>>(emptyList())
    val versions: StateFlow<List<VersionInfo>> = _versions
    
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    
    private val _refreshSuccess = MutableStateFlow(false)
    val refreshSuccess: StateFlow<Boolean> = _refreshSuccess
    
    /**
     * Returns without a network call when a list is already held, unless forceRefresh is true. An
     * empty list counts as not loaded, so the next plain call fetches again.
     */
    fun fetchVersions(forceRefresh: Boolean = false) {
        if (_versions.value.isNotEmpty() && !forceRefresh) {
            return
        }
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            _refreshSuccess.value = false
            try {
                val response = RetrofitClient.instance.getVersionList()
                if (response.success && response.data != null) {
                    _versions.value = response.data.versions
                    if (forceRefresh) {
                        _refreshSuccess.value = true
                    }
                } else {
                    _error.value = response.message
                }
            } catch (e: Exception) {
                _error.value = e.message ?: "Unknown error"
            } finally {
                _isLoading.value = false
                // refreshSuccess becomes true only after a forced refresh succeeds. It is set back
                // to false 100 ms later, so observers see a brief pulse rather than a flag that
                // stays set.
                if (_refreshSuccess.value) {
                    delay(100) // Short delay before resetting the success flag
                    _refreshSuccess.value = false
                }
            }
        }
    }
}
