package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.impl.TableFieldData

/**
 * Maps IField descriptors to TableFieldData entries.
 */
object TableFieldMapper : (IField) -> TableFieldData {
    /**
     * Converts the provided field into TableFieldData.
     *
     * @param field field descriptor.
     * @return table field data.
     */
    override fun invoke(field: IField): TableFieldData =
        TableFieldData(
            ShortName.unqualified(field.name.fullName),
            typeDomain = field.typeDomain
        )
}
