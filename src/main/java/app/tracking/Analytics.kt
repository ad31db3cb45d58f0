/*
 * An in-process event bus. post pushes an event into a PublishSubject, which reaches only handlers
 * subscribed at that moment. register subscribes a handler for one event class and delivers on the
 * Android main thread. Subscriptions are grouped by the listener's eventId, so unregister disposes
 * every subscription under that id at once, including those of other listeners that share the id.
 */
package app.tracking

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject

public object Analytics {

    val bus = PublishSubject.create<Any>()
    var disposableMap = HashMap<Any, Disposable>()

    fun post(event : Any) {
        bus.onNext(event)
    }

    fun unregister(listener : RxBusListener) {
        disposableMap[listener.eventId]?.dispose()
        disposableMap.remove(listener.eventId)?.apply {
            app.reload.logMessage("RxBus, removed event listener: ${listener.eventId}")
        }
    }

    /**
     * Delivers each posted T to onEvent on the main thread until the listener is unregistered.
     * Several registrations of one listener share its CompositeDisposable.
     */
    inline fun <reified T : Any> register(listener: RxBusListener, crossinline onEvent: (T) -> Unit) {
        val disposables = disposableMap.getOrPut(listener.eventId) { CompositeDisposable() }
        (disposables as CompositeDisposable).add(
            bus.ofType(T::class.java).observeOn(AndroidSchedulers.mainThread()).subscribe { onEvent(it) }
        )
    }

    /**
     * Successive calls to nextId return 1, 2, 3 and so on, starting from 1.
     */
    var counter = 0
    fun nextId() : Int {
        counter += 1
        return counter
    }
}
