package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx

/**
 * Filters non-period fields from a structure layout.
 */
object NonPeriodFieldFilter : (IStructureLayoutEx.Field) -> Boolean {
    /**
     * Returns whether the field should be included (not a period field).
     *
     * @param field field to test.
     * @return `true` when the field is not a period field.
     */
    override fun invoke(field: IStructureLayoutEx.Field): Boolean =
        !InformationRegisterQueryUtils.isPeriodField(field)
}
