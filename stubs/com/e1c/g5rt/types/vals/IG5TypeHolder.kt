// Stand-in for the host platform's typed value.
package com.e1c.g5rt.types.vals

import com.e1c.g5rt.types.IG5Type

interface IG5TypeHolder {
    fun getG5Type(): IG5Type

    val type: IG5Type
        get() = getG5Type()
}
