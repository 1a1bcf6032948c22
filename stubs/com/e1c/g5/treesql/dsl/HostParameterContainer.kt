// Stand-in for the host platform's parameter container built from a map.
package com.e1c.g5.treesql.dsl

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.parameters.IHostParameterContainer

class HostParameterContainer private constructor(private val values: Map<ShortName, Any?>) : IHostParameterContainer {
    override fun getParameterValue(name: ShortName): Any? {
        require(values.containsKey(name)) { "No value for parameter ${name.fullName}" }
        return values[name]
    }

    override fun toString(): String = values.toString()

    companion object {
        @JvmStatic
        fun from(values: Map<ShortName, Any?>): HostParameterContainer = HostParameterContainer(LinkedHashMap(values))
    }
}
