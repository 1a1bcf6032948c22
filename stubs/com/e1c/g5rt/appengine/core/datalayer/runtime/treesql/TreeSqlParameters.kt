// Stand-in for the host platform's builder of named query parameters.
package com.e1c.g5rt.appengine.core.datalayer.runtime.treesql

import com.e1c.g5.datalayer.misc.ShortName

class TreeSqlParameters {
    private val parameters = LinkedHashMap<ShortName, Any?>()

    val values: Map<ShortName, Any?>
        get() = parameters

    // Stores the value under a fresh name and returns the name.
    fun add(value: Any?): ShortName {
        val name = ShortName.unqualified("param${parameters.size + 1}")
        parameters[name] = value
        return name
    }

    fun parameterValues(): Map<ShortName, Any?> = parameters
}

typealias QueryParameters = TreeSqlParameters
