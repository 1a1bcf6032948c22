package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5rt.appengine.core.entity.common.model.EntityMetadata
import com.e1c.g5rt.appengine.informationregister.runtime.RecordSetFilterItem
import com.e1c.g5rt.types.facets.IValueFacet
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx

/**
 * Filter on one register dimension; values set through it are adjusted to the dimension field's
 * facets.
 */
class DimensionFilter :
    RecordSetFilterItem {
    private val dimensionField: IStructureLayoutEx.Field

    constructor(
        filterInit: FilterInit, dimensionField: IStructureLayoutEx.Field,
        metadata: EntityMetadata, value: Any, used: Boolean = false
    ) : super(filterInit, dimensionField, metadata, value, used) {
        this.dimensionField = dimensionField
    }

    override var value: Any
        get() = super.value
        set(value) {
            // Applying the field's primary facets first makes the stored filter value conform to the
            // same facets as the dimension column.
            super.value = IValueFacet.applyFacets(value, dimensionField.primaryFacets())
        }
}
