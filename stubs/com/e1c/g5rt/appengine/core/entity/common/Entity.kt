// Stand-in for the host platform's entity model.
package com.e1c.g5rt.appengine.core.entity.common

import com.e1c.g5rt.appengine.core.entity.common.model.EntityMetadata
import com.e1c.g5rt.appengine.core.entity.common.model.EntityProperty
import com.e1c.g5rt.appengine.core.mdd.common.types.MddType
import com.e1c.g5rt.appengine.core.mdd.common.types.MetadataType
import com.e1c.g5rt.types.struct.G5Structure
import com.e1c.g5rt.types.struct.IG5StructuralType
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx
import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.types.utils.QNames

interface Entity {
    fun getMetadataType(): MddType

    fun getKeyHashString(): String
}

abstract class EntityStructure(layout: IStructureLayoutEx) : G5Structure(layout), Entity

interface EntityType : IG5StructuralType

interface AccessControlEntity

/** A record is an entity too: its identity is its key's. */
interface EntityRecord : Entity {
    val metadata: EntityMetadata
    val entity: Entity
    val key: Entity

    fun getPropertyValue(property: EntityProperty): Any

    fun getPropertyValue(propertyName: QName): Any

    fun getPropertyValue(propertyNames: QNames): Any = getPropertyValue(propertyNames.en())

    fun setPropertyValue(propertyName: QName, value: Any)

    fun isNew(): Boolean

    fun isModified(): Boolean

    override fun getMetadataType(): MddType = entity.getMetadataType()

    override fun getKeyHashString(): String = entity.getKeyHashString()
}

/** Id of an entity that has no reference of its own: its key hash and its type's id. */
class StringEntityId(val entityType: MetadataType?, keyHash: String) {
    val value: String = "$keyHash#${entityType?.uniqueId}"

    override fun equals(other: Any?): Boolean = other is StringEntityId && other.value == value

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value
}
