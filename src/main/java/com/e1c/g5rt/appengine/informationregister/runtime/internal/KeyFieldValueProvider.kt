package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecordKey
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx

/**
 * Provides field values from an information register record key.
 *
 * @property key record key instance.
 */
class KeyFieldValueProvider(
    private val key: InformationRegisterRecordKey
) : (IStructureLayoutEx.Field) -> Any? {
    /**
     * Returns the value of the provided field from the key.
     *
     * @param field field to read.
     * @return field value or null.
     */
    override fun invoke(field: IStructureLayoutEx.Field): Any? = key.getFieldValue(field)
}
