/*
 * Holds one mutable register record as a G5Structure and tracks whether it changed after
 * construction. The record's key is either assigned through recordKey, which also copies the key's
 * values into the record's fields, or rebuilt from the record's key fields on each read. Writing a
 * key field through setFieldValue drops any assigned key, so later reads follow the new field
 * values. For access control, periodic registers expose either the dimensions key or the whole
 * record, depending on the privilege. Digests are computed by the injected DigestComputer.
 */
package com.e1c.g5rt.appengine.informationregister.runtime

import com.e1c.g5rt.appengine.core.accesscontrol.common.IPrivilege
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlRecord
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entity.common.EntityRecord
import com.e1c.g5rt.appengine.core.entity.common.model.EntityMetadata
import com.e1c.g5rt.appengine.core.entity.common.model.EntityProperty
import com.e1c.g5rt.appengine.core.entity.runtime.DigestComputer
import com.e1c.g5rt.appengine.informationregister.common.InformationRegisterPrivilege
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata
import com.e1c.g5rt.appengine.informationregister.common.types.InformationRegisterDimensionsKey
import com.e1c.g5rt.appengine.informationregister.common.types.InformationRegisterRecordType
import com.e1c.g5rt.appengine.informationregister.runtime.internal.InformationRegisterQueryUtils
import com.e1c.g5rt.bytes.ByteString
import com.e1c.g5rt.types.struct.G5Structure
import com.e1c.g5rt.types.struct.layout.IStructureLayout
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx
import com.e1c.g5rt.types.utils.QName

class InformationRegisterRecord(
    layout: IStructureLayoutEx,
    private val recordKeyLayout: IStructureLayoutEx,
    private val dimensionsKeyLayout: IStructureLayoutEx?,
    fieldValues: Array<out Any?>,
    override val metadata: EntityMetadata,
    private val digestComputer: DigestComputer,
) : G5Structure(layout), AccessControlRecord, EntityRecord {
    /**
     * Set only by the recordKey setter and cleared whenever a key field is written through
     * setFieldValue.
     */
    private var cachedKey: InformationRegisterRecordKey? = null

    /**
     * Only writes made after initialization set this flag, so loading fieldValues in init leaves a
     * fresh record unmodified until clearModified or a later write.
     */
    private var modified = false

    /**
     * Resolved once from metadata; getForPrivilege and getDimensionsKey reject NON_PERIODIC
     * registers based on it.
     */
    private val periodicity: InformationRegisterPeriodMetadata.Periodicity =
        InformationRegisterQueryUtils.resolvePeriodicity(metadata)

    init {
        // This block comes after the property declarations, so those properties are already
        // initialized when the field values are loaded.
        init(fieldValues)
    }

    fun clearModified() {
        modified = false
    }

    override fun getG5Type(): InformationRegisterRecordType {
        return super.getG5Type() as InformationRegisterRecordType
    }

    override fun setFieldValue(field: IStructureLayoutEx.Field, value: Any) {
        if (isInitialized()) {
            modified = true
        }
        super.setFieldValue(field, value)

        // The write happens first, and then any cached key is discarded if the field belongs to
        // the key layout. The next recordKey read then rebuilds the key from current values
        // instead of returning a stale one.
        if (this.isKeyField(field)) {
            cachedKey = null
        }
    }

    override val entity: Entity
        get() = recordKey

    override val key: InformationRegisterRecordKey
        get() = recordKey

    override fun getPropertyValue(property: EntityProperty): Any {
        return getPropertyValue(property.qNames)
    }

    override fun getPropertyValue(propertyName: QName): Any {
        return getFieldValue(propertyName)
    }

    override fun setPropertyValue(propertyName: QName, value: Any) {
        setFieldValue(propertyName, value)
    }

    /**
     * Records of this class never report themselves as new.
     */
    override fun isNew(): Boolean {
        return false
    }

    override fun isModified(): Boolean {
        return modified
    }

    override fun getDigest(): ByteString {
        // The hash input is a one-element list containing this record.
        return digestComputer.computeHash(listOf(this))
    }

    // Copies the key field values of the current key into the record.
    private fun syncFieldsFromKey() {
        // The setter assigns cachedKey before calling this, so this reads the newly assigned key.
        val currentKey: InformationRegisterRecordKey = this.recordKey
        for (keyField in this.recordKeyLayout.fields()) {
            // This calls super.setFieldValue, bypassing the override, so copying the key neither
            // marks the record modified nor clears the cachedKey just assigned. Record fields are
            // matched to key fields by their names.
            super.setFieldValue(layout.getField(keyField.names()), currentKey.getFieldValue(keyField))
        }
    }

    var recordKey: InformationRegisterRecordKey
        get() {
            // Without an assigned key, a new one is built from the record's key fields.
            if (cachedKey == null) {
                // The key built here is not stored in cachedKey, so every read builds a new key
                // object until one is assigned.
                val keyDataBuilder = G5Structure.builder(recordKeyLayout)
                for (keyField in this.recordKeyLayout.fields()) {
                    keyDataBuilder.setField(keyField, getFieldValue(keyField.order()))
                }
                return keyDataBuilder.build() as InformationRegisterRecordKey
            }
            return cachedKey!!
        }
        set(value) {
            // The key's type must equal the key type of this record's type pack; otherwise require
            // throws IllegalArgumentException and nothing is changed.
            require(value.getG5Type() == this.getG5Type().typePack.keyType)
            this.cachedKey = value
            this.syncFieldsFromKey()
        }

    override fun getForPrivilege(privilege: IPrivilege): G5Structure {
        // check throws IllegalStateException for non-periodic registers, and require throws
        // IllegalArgumentException for any other privilege class. READ yields only the dimensions
        // key, while UPDATE yields the full record.
        check(this.periodicity != InformationRegisterPeriodMetadata.Periodicity.NON_PERIODIC)
        require(privilege is InformationRegisterPrivilege)
        return when (privilege) {
            InformationRegisterPrivilege.READ -> getDimensionsKey()
            InformationRegisterPrivilege.UPDATE -> this
        }
    }

    fun getDimensionsKey(): InformationRegisterDimensionsKey {
        check(this.periodicity != InformationRegisterPeriodMetadata.Periodicity.NON_PERIODIC)
        // Besides failing when the register has no dimensions layout, require smart-casts the
        // layout to non-null for the lines below. Values are copied from record fields with
        // matching names.
        require(this.dimensionsKeyLayout != null)
        val keyData = G5Structure.builder(this.dimensionsKeyLayout)
        for (keyField in this.dimensionsKeyLayout.fields()) {
            keyData.setField(keyField, getFieldValue(keyField.names()))
        }
        return keyData.build() as InformationRegisterDimensionsKey
    }

    private fun isKeyField(field: IStructureLayout.Field): Boolean {
        // A field counts as a key field when the key layout has a field with the same names.
        return recordKeyLayout.findField(field.names()) != null
    }

    override fun toString(): String {
        // Produces the type followed by all field values in layout order, for example Type(v1,
        // v2).
        return "${getG5Type()}(${layout.fields().joinToString { field -> getFieldValue(field).toString() }})"
    }
}
