package work.scheduling

import com.swl.gopro.base_lib.utils.Event

/**
 * Function object that wraps a WorkState in an Event.
 */
internal object ValueToEventMapper : (WorkStateChecker.WorkState) -> Event<WorkStateChecker.WorkState> {
    override fun invoke(it: WorkStateChecker.WorkState): Event<WorkStateChecker.WorkState> {
        return Event(it)
    }
}
