package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecordKey

/**
 * Maps slice records changes to their associated record keys.
 */
object SliceRecordKeyMapper :
    (Map.Entry<PeriodicInformationRegisterRecordSetWriter.RecordKeyNoPeriod, PeriodicInformationRegisterRecordSetWriter.SliceRecordChange>) -> InformationRegisterRecordKey {
    /**
     * Returns the key derived from the slice record change.
     *
     * @param entry entry containing change info and key.
     * @return record key instance.
     */
    override fun invoke(
        entry: Map.Entry<PeriodicInformationRegisterRecordSetWriter.RecordKeyNoPeriod, PeriodicInformationRegisterRecordSetWriter.SliceRecordChange>
    ): InformationRegisterRecordKey = entry.value.record!!.recordKey
}
