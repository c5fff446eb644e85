/*
 * Seeds LiveData from a supplier, then lets callers mutate a non-null current value in place and
 * repost it.
 */
package world.edgecenter.edgeconf.videocalls.utils

import androidx.lifecycle.MutableLiveData

class SupplierMutableLiveData<T>(supplier: () -> T) : MutableLiveData<T>() {
    init {
        value = supplier()
    }

    fun postValue(invoker: (T) -> Unit) {
        val current = value ?: return
        invoker(current)
        postValue(current)
    }
}
