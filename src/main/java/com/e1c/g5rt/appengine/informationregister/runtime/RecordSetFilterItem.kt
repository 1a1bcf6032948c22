/*
 * Holds one field of a record-set filter: a current value, a use flag and a type generated from
 * the field's type set. Assigning value checks type compatibility, applies the field's primary
 * facets and then notifies the owning FilterInit. Changing isUsed also notifies it. Values passed
 * to the constructor skip the checks and the notification. Equality and hashing use the same four
 * parts, so objects that are equal also have equal hashes.
 */
package com.e1c.g5rt.appengine.informationregister.runtime

import com.e1c.g5rt.appengine.core.entity.common.model.EntityMetadata
import com.e1c.g5rt.appengine.informationregister.common.types.std.StandardTypeFactory
import com.e1c.g5rt.appengine.informationregister.runtime.internal.FilterInit
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.IG5TypeSetSource
import com.e1c.g5rt.types.facets.FacetViolationsException
import com.e1c.g5rt.types.facets.IValueFacet
import com.e1c.g5rt.types.struct.G5Structure
import com.e1c.g5rt.types.struct.exceptions.FieldFacetsViolationsException
import com.e1c.g5rt.types.struct.exceptions.IncompatibleValueTypeException
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.types.vals.IG5TypeHolder

open class RecordSetFilterItem(
    private val filterInit: FilterInit,
    protected val field: IStructureLayoutEx.Field,
    protected val metadata: EntityMetadata,
    value: Any,
    used: Boolean = false,
) : IG5TypeHolder {
    /**
     * Built once per item. The cast throws ClassCastException at construction if the field's type
     * set is not an IG5TypeSetSource.
     */
    private val genType = StandardTypeFactory.create(field.types() as IG5TypeSetSource)
    private var current: Any = value
    private var used: Boolean = used

    override fun getG5Type(): IG5Type {
        return genType
    }

    override fun toString(): String {
        return "${this.names} = ${this.value} (use = ${this.isUsed}))"
    }

    val names: QNames
        get() = this.field.names()

    open var value: Any
        get() = current
        set(newValue) {
            // Steps run in a fixed order: type check, then facets, then notification. applyFacets
            // may return a changed value, and that result is what gets stored. prepare runs only
            // after a successful store, so a rejected value leaves both the item and the filter's
            // initialized flag as they were.
            if (!G5Structure.checkValueCanBeAssigned(this.field.types(), newValue)) {
                throw IncompatibleValueTypeException(this.field, newValue)
            }

            try {
                current = IValueFacet.applyFacets(newValue, this.field.primaryFacets())
            } catch (e: FacetViolationsException) {
                throw FieldFacetsViolationsException(this.field, e.violations)
            }
            filterInit.prepare()
        }

    var isUsed: Boolean
        get() = used
        set(used) {
            // prepare is called even when the flag does not change.
            this.used = used
            filterInit.prepare()
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact runtime class must match, so an instance of a subclass never equals a
        // base-class instance, even with the same names and value.
        if (javaClass != other?.javaClass) return false

        other as RecordSetFilterItem

        if (names != other.names) return false
        if (value != other.value) return false
        if (used != other.used) return false
        if (genType != other.genType) return false

        return true
    }

    override fun hashCode(): Int {
        // value and isUsed are mutable and both feed the hash, so the hash changes whenever either
        // one changes.
        var result = names.hashCode()
        result = 31 * result + value.hashCode()
        result = 31 * result + used.hashCode()
        result = 31 * result + genType.hashCode()
        return result
    }


}
