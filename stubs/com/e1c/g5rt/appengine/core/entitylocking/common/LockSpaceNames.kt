// Stand-in for the host platform's lock space naming.
package com.e1c.g5rt.appengine.core.entitylocking.common

object LockSpaceNames {
    /** The lock space of one part of a register, e.g. "Prices.Period". */
    @JvmStatic
    fun getLockSpaceName(registerName: String, name: String): String = "$registerName.$name"
}
