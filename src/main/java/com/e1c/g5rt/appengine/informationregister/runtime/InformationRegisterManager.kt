/*
 * Declares the repository contract for information register records, keyed by
 * InformationRegisterRecordKey. Records can be fetched strictly by key or by entity type, or
 * looked up with a nullable result and a locking flag. Whole sets move through
 * InformationRegisterRecordArray via getRecordArray, load and writeRecords. Replace and
 * write-by-key calls accept an optional expected digest, and getDigest and getKeyDigest produce
 * ByteString digests of a record or a key. Deleting by key alone always throws.
 */
package com.e1c.g5rt.appengine.informationregister.runtime

import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entity.common.EntityType
import com.e1c.g5rt.appengine.core.entity.runtime.EntityRepository
import com.e1c.g5rt.appengine.informationregister.common.types.RegisterSetType
import com.e1c.g5rt.bytes.ByteString

interface InformationRegisterManager : EntityRepository<InformationRegisterRecord, InformationRegisterRecordKey> {
    fun getRecord(recordKey: InformationRegisterRecordKey): InformationRegisterRecord

    fun getRecordByEntity(type: EntityType): InformationRegisterRecord

    /**
     * Unlike getRecord, this returns null instead of a record when nothing matches the key.
     */
    fun findRecord(recordKey: InformationRegisterRecordKey, locking: Boolean): InformationRegisterRecord?

    // Records of an information register cannot be deleted by key alone.
    override fun delete(recordKey: InformationRegisterRecordKey): Nothing {
        // With the return type Nothing, the compiler treats any code after a call to delete on
        // this interface as unreachable.
        throw UnsupportedOperationException()
    }

    fun getRecordArray(type: RegisterSetType): InformationRegisterRecordArray

    fun load(recordSet: InformationRegisterRecordArray)

    fun replaceRecord(record: InformationRegisterRecord, existingKey: InformationRegisterRecordKey?, expectedDigest: ByteString?)

    fun writeRecordByKey(recordKey: InformationRegisterRecordKey, expectedDigest: ByteString?)

    /**
     * Because the vararg customArgs follows a defaulted parameter, extra positional arguments need
     * replacing to be written out first; otherwise pass them by name with a spread.
     */
    fun writeRecords(
        recordSet: InformationRegisterRecordArray,
        replacing: Boolean = true,
        vararg customArgs: Any,
    )

    fun write(record: InformationRegisterRecord)

    /**
     * A call passing only the record resolves to write(record) above, because Kotlin prefers the
     * overload needing no default arguments; pass replacing explicitly to reach this one.
     */
    fun write(record: InformationRegisterRecord, replacing: Boolean = true)

    fun getDigest(record: InformationRegisterRecord): ByteString

    fun getRecordFromArray(recordArray: InformationRegisterRecordArray): InformationRegisterRecord

    fun toEntity(record: InformationRegisterRecord): Entity

    fun getKeyDigest(recordKey: InformationRegisterRecordKey): ByteString
}
