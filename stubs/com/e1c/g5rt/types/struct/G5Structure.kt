// Stand-in for the host platform's structure value.
package com.e1c.g5rt.types.struct

import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.IG5TypeSet
import com.e1c.g5rt.types.struct.layout.IStructureLayout
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx
import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.types.vals.IG5TypeHolder

abstract class G5Structure(val layout: IStructureLayoutEx) : IG5TypeHolder {
    private val values = arrayOfNulls<Any>(layout.fields().size)
    private var initialized = false

    protected fun init(fieldValues: Array<out Any?>) {
        fieldValues.copyInto(values)
        initialized = true
    }

    fun isInitialized(): Boolean = initialized

    override fun getG5Type(): IG5Type = layout.type()

    fun getFieldValue(field: IStructureLayout.Field): Any = values[field.order()]!!

    fun getFieldValue(index: Int): Any = values[index]!!

    fun getFieldValue(name: QName): Any = getFieldValue(layout.getField(name))

    fun getFieldValue(names: QNames): Any = getFieldValue(layout.getField(names))

    open fun setFieldValue(field: IStructureLayoutEx.Field, value: Any) {
        values[field.order()] = value
    }

    fun setFieldValue(name: QName, value: Any) {
        setFieldValue(layout.getField(name), value)
    }

    class Builder(private val layout: IStructureLayoutEx) {
        private val values = Array<Any>(layout.fields().size) { layout.fields()[it].computeInitValue() }

        fun setField(field: IStructureLayout.Field, value: Any): Builder = setField(field.names(), value)

        fun setField(names: QNames, value: Any): Builder {
            values[layout.getField(names).order()] = value
            return this
        }

        fun build(): G5Structure = layout.runtimeSupport().createInstance(layout, values.copyOf())
    }

    companion object {
        fun builder(layout: IStructureLayoutEx): Builder = Builder(layout)

        fun checkValueCanBeAssigned(types: IG5TypeSet, value: Any): Boolean = types.accepts(value)
    }
}
