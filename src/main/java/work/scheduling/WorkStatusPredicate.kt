package work.scheduling

import androidx.work.WorkInfo

/**
 * Chooses the periodic or the one-time check from workSpec.isPeriodic.
 */
internal class WorkStatusPredicate(
    private val workSpec: WorkStateChecker.WorkSpec,
    private val workStateChecker: WorkStateChecker
) : (List<WorkInfo>) -> Boolean {
    override fun invoke(list: List<WorkInfo>): Boolean {
        return if (workSpec.isPeriodic) {
            workStateChecker.matchesPeriodic(list)
        } else {
            workStateChecker.matchesOneTime(list)
        }
    }
}
