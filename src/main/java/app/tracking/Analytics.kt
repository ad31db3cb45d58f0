package app.tracking

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Single-instance event bus; listeners are keyed by their eventId.
 */
public enum class Analytics {
    INSTANCE;

    val subject = PublishSubject.create<Any>()
    var listeners = HashMap<Any, Disposable>()

    fun post(obj : Any) {
        subject.onNext(obj)
    }

    /**
     * The subscription is disposed before removal, and a message is logged only if one was
     * registered.
     */
    fun unregister(obj : RxBusListener) {
        listeners[obj.eventId]?.dispose()
        listeners.remove(obj.eventId)?.apply {
            app.reload.logMessage("RxBus, removed event listener: ${obj.eventId}")
        }
    }

    var counter = 0
    /**
     * The first id returned is 1.
     */
    fun nextId() : Int {
        counter += 1
        return counter
    }
}
