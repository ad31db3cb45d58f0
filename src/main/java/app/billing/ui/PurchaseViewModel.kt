/*
 * A ViewModel whose event id comes from Analytics.nextId on first read. When it is cleared, it
 * disposes its subscriptions and unregisters itself from Analytics.
 */
package app.billing.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import app.tracking.Analytics
import app.tracking.RxBusListener
import io.reactivex.rxjava3.disposables.CompositeDisposable

open class PurchaseViewModel(protected val application: Application) : ViewModel(),
    RxBusListener {

    protected var disposables: CompositeDisposable? = null

    /**
     * Evaluated once, so eventId and count return the same value for the life of this instance.
     */
    private val countLazy = lazy { Analytics.nextId() }
    override val eventId get() = count

    override fun onCleared() {
        disposables?.dispose()
        Analytics.unregister(this)
        super.onCleared()
    }

    val count: Int
        get() = countLazy.value

}
