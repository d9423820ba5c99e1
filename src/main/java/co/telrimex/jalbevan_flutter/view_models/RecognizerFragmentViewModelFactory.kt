/*
 * Lets a ViewModelProvider build RecognizerFragmentViewModel with the given RecognitionConfig
 * passed in at construction.
 */
package co.telrimex.jalbevan_flutter.view_models

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import co.telrimex.jalbevan_flutter.models.RecognitionConfig

class RecognizerFragmentViewModelFactory(private val recognitionConfig: RecognitionConfig) :
    ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Requests for any unrelated ViewModel class end in an IllegalArgumentException.
        if (modelClass.isAssignableFrom(RecognizerFragmentViewModel::class.java))
            return RecognizerFragmentViewModel(recognitionConfig) as T
        else throw IllegalArgumentException("Unknown ViewModel class")
    }

}
