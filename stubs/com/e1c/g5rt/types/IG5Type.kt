// Stand-in for the host platform's type system.
package com.e1c.g5rt.types

import com.e1c.g5rt.types.vals.IG5TypeHolder

interface IG5Type {
    fun accepts(value: Any): Boolean = value is IG5TypeHolder && value.getG5Type() == this
}

interface IG5TypeSet : IG5Type {
    fun types(): List<IG5Type>

    override fun accepts(value: Any): Boolean = types().any { it.accepts(value) }
}

interface IG5TypeSetSource {
    fun typeSet(): IG5TypeSet
}

class G5TypeSet(private val types: List<IG5Type>) : IG5TypeSet, IG5TypeSetSource {
    override fun types(): List<IG5Type> = types

    override fun typeSet(): IG5TypeSet = this

    override fun equals(other: Any?): Boolean = other is G5TypeSet && other.types == types

    override fun hashCode(): Int = types.hashCode()

    override fun toString(): String = types.joinToString(", ")
}
