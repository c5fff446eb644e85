/*
 * Every ViewModel this factory provides comes from the given lambda, whatever class is requested,
 * so callers must request its type.
 */
package world.edgecenter.edgeconf.videocalls.ui.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory<VM : ViewModel>(private val viewModelCreator: ()-> VM): ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return viewModelCreator() as T
    }

}
