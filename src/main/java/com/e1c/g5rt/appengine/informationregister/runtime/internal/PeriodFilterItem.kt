package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5rt.appengine.core.entity.common.model.EntityMetadata
import com.e1c.g5rt.appengine.informationregister.runtime.RecordSetFilterItem
import com.e1c.g5rt.types.facets.IValueFacet
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx

/**
 * Filter item on the register period; values set through it are adjusted to the period field's
 * facets.
 */
class PeriodFilterItem :
    RecordSetFilterItem {
    private val periodField: IStructureLayoutEx.Field

    constructor(
        filterInit: FilterInit, periodField: IStructureLayoutEx.Field,
        metadata: EntityMetadata, value: Any, used: Boolean = false
    ) : super(filterInit, periodField, metadata, value, used) {
        this.periodField = periodField
    }

    override var value: Any
        get() = super.value
        set(value) {
            // Applying the field's primary facets first makes the stored filter value conform to the
            // same facets as the period column.
            super.value = IValueFacet.applyFacets(value, periodField.primaryFacets())
        }
}
