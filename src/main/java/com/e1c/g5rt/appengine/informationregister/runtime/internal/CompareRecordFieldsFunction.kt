package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5rt.appengine.core.entitylocking.runtime.ValueComparator
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecord
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx

/**
 * Compares a single field value between two information register records using the provided value comparator.
 *
 * @property valueComparator value comparator used to compare field values.
 * @property a first record.
 * @property b second record.
 */
class CompareRecordFieldsFunction(
    private val valueComparator: ValueComparator,
    private val a: InformationRegisterRecord,
    private val b: InformationRegisterRecord
) : (IStructureLayoutEx.Field) -> Int {
    /**
     * Compares field values obtained from both records.
     *
     * @param field field to compare.
     * @return comparison result as integer.
     */
    override fun invoke(field: IStructureLayoutEx.Field): Int {
        // Argument order sets the direction of the result: a is compared against b, so swapping
        // valueA and valueB reverses any ordering built on this function.
        val valueA = a.getFieldValue(field)
        val valueB = b.getFieldValue(field)
        return valueComparator.compare(valueA, valueB)
    }
}
