package app.utils

import androidx.lifecycle.Observer
import com.swl.gopro.base_lib.utils.Event

/**
 * An [Observer] for [Event], not passing the event if already handled.
 */
class EventObserver<T>(
    private val onEventUnhandledContent: (T) -> Unit
) : Observer<Event<T>> {
    /**
     * Null events and events already handled are skipped, so each content is delivered at most
     * once.
     */
    override fun onChanged(event: Event<T>) {
        event?.getContentIfNotHandled()?.let { value ->
            onEventUnhandledContent(value)
        }
    }
}
