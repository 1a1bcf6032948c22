// Stand-in for the host platform's data-layer short (single identifier) name.
package com.e1c.g5.datalayer.misc

import com.e1c.g5rt.types.utils.QName

class ShortName private constructor(val fullName: String) {
    override fun equals(other: Any?): Boolean = other is ShortName && other.fullName == fullName
    override fun hashCode(): Int = fullName.hashCode()
    override fun toString(): String = fullName

    companion object {
        @JvmStatic
        fun unqualified(name: String): ShortName {
            require(name.isNotEmpty()) { "Empty name" }
            return ShortName(name)
        }

        @JvmStatic
        fun fromQName(name: QName): ShortName = unqualified(name.fullName)
    }
}
