package com.e1c.g5rt.appengine.informationregister.runtime.internal

/**
 * Filters slice records to keep only newly inserted or updated entries.
 */
object SliceStateFilter :
    (Map.Entry<PeriodicInformationRegisterRecordSetWriter.RecordKeyNoPeriod, PeriodicInformationRegisterRecordSetWriter.SliceRecordChange>) -> Boolean {
    /**
     * Checks whether the slice record change should be included.
     */
    override fun invoke(
        entry: Map.Entry<PeriodicInformationRegisterRecordSetWriter.RecordKeyNoPeriod, PeriodicInformationRegisterRecordSetWriter.SliceRecordChange>
    ): Boolean {
        // Only INSERTED_FIRST and UPDATED pass. Every other state, including any added to
        // RecordState later, is filtered out.
        val change = entry.value
        return change.state == PeriodicInformationRegisterRecordSetWriter.RecordState.INSERTED_FIRST ||
            change.state == PeriodicInformationRegisterRecordSetWriter.RecordState.UPDATED
    }
}
