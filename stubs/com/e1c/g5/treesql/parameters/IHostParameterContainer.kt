// Stand-in for the host platform's named query parameter values.
package com.e1c.g5.treesql.parameters

import com.e1c.g5.datalayer.misc.ShortName

interface IHostParameterContainer {
    fun getParameterValue(name: ShortName): Any?
}
