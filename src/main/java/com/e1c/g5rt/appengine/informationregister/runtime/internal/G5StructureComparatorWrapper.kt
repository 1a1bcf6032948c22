package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5rt.appengine.core.entitylocking.runtime.ValueComparator
import com.e1c.g5rt.types.struct.G5Structure

/**
 * Makes a structure usable as a hash key: equality and hash go through the value comparator over
 * all fields.
 */
class G5StructureComparatorWrapper<T>(
    private val valueComparator: ValueComparator,
    private val structure: G5Structure,
) {
    private val values: List<Any>
        get() = structure.layout.fields().map { structure.getFieldValue(it) }

    override fun equals(other: Any?): Boolean {
        if (other !is G5StructureComparatorWrapper<*>) return false
        val otherValues = other.values
        val ownValues = values
        return ownValues.size == otherValues.size &&
            ownValues.indices.all { valueComparator.areEqual(ownValues[it], otherValues[it]) }
    }

    override fun hashCode(): Int {
        return values.fold(0) { result, value -> result * 31 + valueComparator.hashOf(value) }
    }
}
