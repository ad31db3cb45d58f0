package work.scheduling

import com.swl.gopro.base_lib.utils.Event

/**
 * Function object that wraps a Boolean in an Event.
 */
internal object BooleanToEventMapper : (Boolean) -> Event<Boolean> {
    override fun invoke(value: Boolean): Event<Boolean> {
        return Event(value)
    }
}
