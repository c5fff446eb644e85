package world.edgecenter.edgeconf.videocalls.utils

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 *
 * This LiveData only calls the observable if there's an
 * explicit call to setValue() or call().
 *
 * Note that only one observer is going to be notified of changes.
 */
class SingleLiveEvent<T> : MutableLiveData<T> {
    private val mPending = AtomicBoolean(false)

    constructor() : super()
    constructor(value: T?) {
        setValue(value)
    }

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        // Every wrapped observer races on one flag, so only the first to see it set is notified.
        // An observer attaching later gets the stored value with the flag already cleared, so it
        // is skipped.
        super.observe(owner, { t ->
            if (mPending.compareAndSet(
                    true,
                    false
                )
            ) observer.onChanged(t)
        })
    }

    /** Used for cases where T is Void, to make calls cleaner.  */
    @MainThread
    fun call() {
        setValue(null)
    }

    companion object {
        private const val TAG = "SingleLiveEvent"
    }

    @MainThread
    override fun setValue(t: T?) {
        // The flag is set before dispatch so the wrapped observers see it.
        mPending.set(true)
        super.setValue(t)
    }
}
