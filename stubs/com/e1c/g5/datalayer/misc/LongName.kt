// Stand-in for the host platform's data-layer long (table or view) name.
package com.e1c.g5.datalayer.misc

class LongName private constructor(val fullName: String) {
    override fun equals(other: Any?): Boolean = other is LongName && other.fullName == fullName
    override fun hashCode(): Int = fullName.hashCode()
    override fun toString(): String = fullName

    companion object {
        @JvmStatic
        fun unqualified(name: String): LongName {
            require(name.isNotEmpty()) { "Empty name" }
            return LongName(name)
        }
    }
}
