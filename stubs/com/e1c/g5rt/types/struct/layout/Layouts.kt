// Stand-in for the host platform's structure layouts.
package com.e1c.g5rt.types.struct.layout

import com.e1c.g5rt.types.IG5TypeSet
import com.e1c.g5rt.types.facets.IValueFacet
import com.e1c.g5rt.types.struct.G5Structure
import com.e1c.g5rt.types.struct.IG5StructuralType
import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.types.utils.QNames

interface IStructureLayout {
    interface Field {
        fun names(): QNames

        fun order(): Int

        fun types(): IG5TypeSet
    }
}

interface IStructureLayoutEx : IStructureLayout {
    fun type(): IG5StructuralType

    fun fields(): List<Field>

    fun findField(names: QNames): Field? = fields().find { it.names() == names }

    fun getField(names: QNames): Field = findField(names) ?: throw IllegalArgumentException("Field $names not found in ${type()}")

    fun getField(name: QName): Field =
        fields().find { it.names().hasQName(name) } ?: throw IllegalArgumentException("Field $name not found in ${type()}")

    fun runtimeSupport(): IStructuralTypeRuntimeSupport

    interface Field : IStructureLayout.Field {
        fun primaryFacets(): List<IValueFacet>

        fun computeInitValue(): Any
    }
}

interface IStructureLayoutExProvider {
    fun getLayout(type: IG5StructuralType): IStructureLayoutEx
}

interface IStructuralTypeRuntimeSupport {
    fun createInstance(layout: IStructureLayoutEx, fieldValues: Array<Any>): G5Structure
}
