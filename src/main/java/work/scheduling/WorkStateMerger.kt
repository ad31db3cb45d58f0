package work.scheduling

/**
 * Merges field by field with OR, so (true, false) and (false, true) give (true, true).
 */
internal object WorkStateMerger : (WorkStateChecker.WorkState, WorkStateChecker.WorkState) -> WorkStateChecker.WorkState {
    override fun invoke(
        b1: WorkStateChecker.WorkState,
        b2: WorkStateChecker.WorkState
    ): WorkStateChecker.WorkState {
        return WorkStateChecker.WorkState(
            isActive = b1.isActive || b2.isActive,
            isExist = b1.isExist || b2.isExist
        )
    }
}
