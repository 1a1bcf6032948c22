/*
 * Defines the type objects of one information register and a structure for its dimension values.
 * InformationRegisterTypePack creates four type instances, each keeping a back-reference to the
 * pack, so any of them reaches its siblings and the register's names and unique id through
 * typePack. Several properties, functions and type aliases return the same instances under other
 * names. PlainStructure fills its base structure from a value array when it is constructed.
 */
package com.e1c.g5rt.appengine.informationregister.common.types

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5rt.appengine.core.entity.common.AccessControlEntity
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.mdd.common.types.MddType
import com.e1c.g5rt.types.struct.G5Structure
import com.e1c.g5rt.types.struct.IG5StructuralType
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx

/**
 * The types of one information register: its record, record key, record set (also the set's
 * filter) and dimensions key, sharing one type pack.
 */
class InformationRegisterTypePack(
    val registerName: String,
    val entityViewName: LongName,
    val uniqueId: String,
) {
    /**
     * The types get the pack before its constructor has finished; this works because
     * InformationRegisterType only stores the reference, and constructor properties such as
     * uniqueId are set before these initializers run.
     */
    val recordType = RegisterType(this)
    val keyType = RegisterKeyType(this)
    val recordSetType = RegisterSetType(this)
    val periodType = PlainType(this)

    /**
     * These getters return the existing instances rather than new ones, so referenceType and
     * keyType are the same object.
     */
    val referenceType: RegisterKeyType
        get() = keyType
    val entityType: RegisterType
        get() = recordType
    val filterType: RegisterSetType
        get() = recordSetType

    fun recordType(): RegisterType = recordType

    fun recordKeyType(): RegisterKeyType = keyType

    fun periodType(): PlainType = periodType

    fun entityType(): RegisterType = recordType
}

abstract class InformationRegisterType(val typePack: InformationRegisterTypePack) : IG5StructuralType {
    fun registerTypes(): InformationRegisterTypePack = typePack

    fun descriptor(): InformationRegisterTypePack = typePack

    /**
     * For the key type of a register named Prices this gives "Prices.RegisterKeyType".
     */
    override fun toString(): String = "${typePack.registerName}.${javaClass.simpleName}"
}

class RegisterType(typePack: InformationRegisterTypePack) : InformationRegisterType(typePack), EntityType, MddType, AccessControlEntity {
    /**
     * Read through the pack on each access, so the record type always reports the pack's unique
     * id.
     */
    override val uniqueId: String
        get() = typePack.uniqueId
}

typealias InformationRegisterRecordType = RegisterType

class RegisterKeyType(typePack: InformationRegisterTypePack) : InformationRegisterType(typePack)

class RegisterSetType(typePack: InformationRegisterTypePack) : InformationRegisterType(typePack)

typealias RecordSetType = RegisterSetType

class PlainType(typePack: InformationRegisterTypePack) : InformationRegisterType(typePack)

/** A register's dimension values, without the period. */
class PlainStructure(layout: IStructureLayoutEx, fieldValues: Array<out Any?>) : G5Structure(layout) {
    init {
        // The values go to the base structure's init during construction.
        init(fieldValues)
    }

    /**
     * Values appear in layout field order; fields holding Tea and Main print as (Tea, Main).
     */
    override fun toString(): String = layout.fields().joinToString(prefix = "(", postfix = ")") { getFieldValue(it).toString() }
}

typealias InformationRegisterDimensionsKey = PlainStructure
