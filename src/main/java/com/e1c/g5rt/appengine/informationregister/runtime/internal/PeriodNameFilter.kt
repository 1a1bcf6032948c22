package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IField

/**
 * Filters out the period field from table field metadata.
 *
 * @property periodFieldName short name of the period field.
 */
class PeriodNameFilter(
    private val periodFieldName: ShortName
) : (IField) -> Boolean {
    /**
     * Returns whether the provided field is not the period field.
     *
     * @param field field metadata entry.
     * @return `true` when the field should be included.
     */
    override fun invoke(field: IField): Boolean =
        field.name != periodFieldName
}
