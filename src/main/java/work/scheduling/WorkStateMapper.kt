package work.scheduling

import androidx.work.WorkInfo

internal class WorkStateMapper(
    private val workSpec: WorkStateChecker.WorkSpec,
    private val workStateChecker: WorkStateChecker
) : (List<WorkInfo>) -> WorkStateChecker.WorkState {
    override fun invoke(list: List<WorkInfo>): WorkStateChecker.WorkState {
        val active = if (workSpec.isPeriodic) {
            workStateChecker.matchesPeriodic(list)
        } else {
            workStateChecker.matchesOneTime(list)
        }
        // Existence uses hasMatch whatever the period type, so work can exist while not active.
        val exists = workStateChecker.hasMatch(list)
        return WorkStateChecker.WorkState(active, exists)
    }
}
