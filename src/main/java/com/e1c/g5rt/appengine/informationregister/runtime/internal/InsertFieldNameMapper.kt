package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx

/**
 * Maps indexed fields to their SQL column names for insert queries.
 */
object InsertFieldNameMapper : (IndexedValue<IStructureLayoutEx.Field>) -> ShortName {
    /**
     * Returns the column name associated with the field.
     *
     * @param indexedField indexed field.
     * @return short column name.
     */
    override fun invoke(indexedField: IndexedValue<IStructureLayoutEx.Field>): ShortName {
        val (_, field) = indexedField
        // The column name always comes from the field's English name, unqualified. The index is
        // ignored, so pairing columns with values depends on iterating the same sequence.
        return ShortName.unqualified(field.names().en().fullName)
    }
}
