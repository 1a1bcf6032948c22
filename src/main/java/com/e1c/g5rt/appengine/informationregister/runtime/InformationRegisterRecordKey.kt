/*
 * Represents an information register record key as an EntityStructure filled from fieldValues at
 * construction. Its metadata type is the entity type of its register key type's type pack. A key
 * hash is computed over all field values in layout order by the injected DigestComputer, and that
 * hash is also exposed as a Base64 string.
 */
package com.e1c.g5rt.appengine.informationregister.runtime

import com.e1c.g5rt.appengine.core.entity.common.EntityStructure
import com.e1c.g5rt.appengine.core.entity.common.model.EntityMetadata
import com.e1c.g5rt.appengine.core.entity.runtime.DigestComputer
import com.e1c.g5rt.appengine.core.mdd.common.types.MddType
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata
import com.e1c.g5rt.appengine.informationregister.common.types.RegisterKeyType
import com.e1c.g5rt.appengine.informationregister.runtime.internal.InformationRegisterQueryUtils
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx

class InformationRegisterRecordKey(
    layout: IStructureLayoutEx,
    fieldValues: Array<out Any?>,
    metadata: EntityMetadata,
    private val digestComputer: DigestComputer,
) : EntityStructure(layout) {
    private val periodicity: InformationRegisterPeriodMetadata.Periodicity =
        InformationRegisterQueryUtils.resolvePeriodicity(metadata)

    init {
        init(fieldValues)
    }

    override fun getG5Type(): RegisterKeyType {
        return super.getG5Type() as RegisterKeyType
    }

    override fun toString(): String {
        return "${getG5Type()}(${layout.fields().joinToString { field -> getFieldValue(field).toString() }})"
    }

    override fun getMetadataType(): MddType {
        // The cast throws ClassCastException if the type pack's entity type is not an MddType.
        return getG5Type().typePack.entityType as MddType
    }

    override fun getKeyHashString(): String {
        // Base64 text of getKeyHash, so two keys give equal strings exactly when their hashes are
        // equal.
        return getKeyHash().toBase64String()
    }

    fun getKeyHash(): ByteString {
        // Every field value is passed in layout order, so two keys of the same layout with equal
        // values in each field produce the same hash input.
        return digestComputer.computeHash(layout.fields().map { field -> this.getFieldValue(field) })
    }
}
