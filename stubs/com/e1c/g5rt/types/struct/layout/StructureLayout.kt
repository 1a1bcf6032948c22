// Stand-in for the host platform's layout implementation.
package com.e1c.g5rt.types.struct.layout

import com.e1c.g5rt.blobstorage.api.BlobId
import com.e1c.g5rt.types.G5TypeSet
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.IG5TypeSet
import com.e1c.g5rt.types.base.G5BlobIdType
import com.e1c.g5rt.types.base.G5BooleanType
import com.e1c.g5rt.types.base.G5DateTimeType
import com.e1c.g5rt.types.base.G5NumberType
import com.e1c.g5rt.types.base.G5StringType
import com.e1c.g5rt.types.base.UndefinedG5Type
import com.e1c.g5rt.types.facets.IValueFacet
import com.e1c.g5rt.types.facets.NumberFacet
import com.e1c.g5rt.types.facets.StringLengthFacet
import com.e1c.g5rt.types.struct.IG5StructuralType
import com.e1c.g5rt.types.utils.QNames
import java.math.BigDecimal
import java.time.LocalDateTime

/** A layout whose runtime support is looked up on first use, as the host does through its component providers. */
class StructureLayout(
    private val type: IG5StructuralType,
    fields: List<Pair<QNames, IG5Type>>,
    supportLookup: (IStructureLayoutEx) -> IStructuralTypeRuntimeSupport,
) : IStructureLayoutEx {
    private val fields = fields.mapIndexed { i, (names, fieldType) -> Field(names, i, fieldType) }
    private val support by lazy { supportLookup(this) }

    override fun type(): IG5StructuralType = type

    override fun fields(): List<IStructureLayoutEx.Field> = fields

    override fun runtimeSupport(): IStructuralTypeRuntimeSupport = support

    private class Field(private val names: QNames, private val order: Int, private val type: IG5Type) : IStructureLayoutEx.Field {
        override fun names(): QNames = names

        override fun order(): Int = order

        override fun types(): IG5TypeSet = type as? IG5TypeSet ?: G5TypeSet(listOf(type))

        override fun primaryFacets(): List<IValueFacet> = types().types().mapNotNull {
            when (it) {
                is G5StringType -> StringLengthFacet(it.length)
                is G5NumberType -> NumberFacet(it.precision, it.scale)
                else -> null
            }
        }

        override fun computeInitValue(): Any = when (types().types().first()) {
            is G5StringType -> ""
            is G5NumberType -> BigDecimal.ZERO
            G5BooleanType -> false
            G5DateTimeType -> EMPTY_DATE
            G5BlobIdType -> BlobId.EMPTY
            else -> UndefinedG5Type.UndefinedValue
        }

        override fun toString(): String = names.toString()
    }

    companion object {
        val EMPTY_DATE: LocalDateTime = LocalDateTime.of(1, 1, 1, 0, 0)
    }
}
