package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx

/**
 * Filters indexed fields, excluding the period field.
 */
object DimensionFieldFilter : (IndexedValue<IStructureLayoutEx.Field>) -> Boolean {
    /**
     * Returns whether the indexed field should be included (not the period field).
     *
     * @param indexedField indexed field to test.
     * @return `true` when the field is not a period field.
     */
    override fun invoke(indexedField: IndexedValue<IStructureLayoutEx.Field>): Boolean {
        // Only the field is tested. The index stays paired with it, so positions from the full
        // layout survive filtering and still match parameter names.
        val (_, field) = indexedField
        return !InformationRegisterQueryUtils.isPeriodField(field)
    }
}
