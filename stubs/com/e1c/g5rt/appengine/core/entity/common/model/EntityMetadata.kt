// Stand-in for the host platform's entity metadata.
package com.e1c.g5rt.appengine.core.entity.common.model

import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.QNames

open class EntityProperty(val qNames: QNames, val type: IG5Type) {
    override fun toString(): String = qNames.toString()
}

class EntityMetadata(private val properties: List<EntityProperty>) {
    fun properties(): List<EntityProperty> = properties
}
