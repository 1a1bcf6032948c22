/*
 * Represents a register record set as an IG5Array of InformationRegisterRecord that passes every
 * list operation to an inner array. On top of the list, it carries the set type, the entity
 * metadata and a RecordSetFilter built from the type pack's filter type and the key layout. The
 * public constructor supplies a backing array from G5Array.initOf for the entity type, while the
 * private one takes an existing array. Ordering, bounds behaviour and failures of list calls are
 * those of the inner array. None of the list methods read or update the filter.
 */
package com.e1c.g5rt.appengine.informationregister.runtime

import com.e1c.g5rt.appengine.core.entity.common.model.EntityMetadata
import com.e1c.g5rt.appengine.informationregister.common.types.RegisterSetType
import com.e1c.g5rt.types.collections.iface.IG5Array
import com.e1c.g5rt.types.collections.iface.IG5Iterable
import com.e1c.g5rt.types.collections.impl.G5Array
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx
import com.e1c.g5rt.types.vals.IG5TypeHolder
import java.util.Comparator

class InformationRegisterRecordArray private constructor(
    override val type: RegisterSetType,
    keyLayout: IStructureLayoutEx,
    val metadata: EntityMetadata,
    private val recordsArray: IG5Array<InformationRegisterRecord>
) : IG5Array<InformationRegisterRecord>, IG5TypeHolder {
    /**
     * Built once at construction; adding, removing or reordering records does not touch it.
     */
    val index: RecordSetFilter = RecordSetFilter(type.typePack.filterType, keyLayout, metadata)

    /**
     * This is the only public constructor, so every set built from outside gets its backing array
     * from G5Array.initOf for the type pack's entity type.
     */
    constructor(type: RegisterSetType, keyLayout: IStructureLayoutEx, metadata: EntityMetadata) : this(
        type,
        keyLayout,
        metadata,
        G5Array.initOf(type.typePack.entityType)
    )

    /**
     * Records pass straight to the inner array; this class checks neither their type nor whether
     * their keys repeat.
     */
    override fun add(element: InformationRegisterRecord): Boolean {
        return recordsArray.add(element)
    }

    override fun addAll(elements: IG5Iterable<out InformationRegisterRecord>): Boolean {
        return recordsArray.addAll(elements)
    }

    override fun asCollection(): MutableList<InformationRegisterRecord> {
        return recordsArray.asCollection()
    }

    override fun bound(): Int {
        return recordsArray.bound()
    }

    override fun clear() {
        return recordsArray.clear()
    }

    override fun contains(element: InformationRegisterRecord): Boolean {
        return recordsArray.contains(element)
    }

    override fun containsAll(elements: IG5Iterable<*>): Boolean {
        return recordsArray.containsAll(elements)
    }

    override fun containsAll(elements: IG5Iterable<*>, isSorted: Boolean): Boolean {
        return recordsArray.containsAll(elements, isSorted)
    }

    override fun get(index: Int): InformationRegisterRecord {
        return recordsArray.get(index)
    }

    /**
     * The index or null comes unchanged from the inner array, searched within from and to.
     */
    override fun find(value: Any?, from: Int, to: Int): Int? {
        return recordsArray.find(value, from, to)
    }

    override fun findFromEnd(value: Any?, from: Int, to: Int): Int? {
        return recordsArray.findFromEnd(value, from, to)
    }

    override fun first(): InformationRegisterRecord {
        return recordsArray.first()
    }

    override fun insert(element: InformationRegisterRecord, index: Int) {
        recordsArray.insert(element, index)
    }

    override fun insertAll(elements: IG5Iterable<out InformationRegisterRecord>, index: Int) {
        return recordsArray.insertAll(elements, index)
    }

    override fun isEmpty(): Boolean {
        return recordsArray.isEmpty()
    }

    override fun iterator(): Iterator<InformationRegisterRecord> {
        return recordsArray.iterator()
    }

    override fun last(): InformationRegisterRecord {
        return recordsArray.last()
    }

    override fun remove(element: InformationRegisterRecord): Boolean {
        return recordsArray.remove(element)
    }

    override fun remove(element: InformationRegisterRecord, isSorted: Boolean): Boolean {
        return recordsArray.remove(element, isSorted)
    }

    override fun removeAll(elements: IG5Iterable<*>): Boolean {
        return recordsArray.removeAll(elements)
    }

    /**
     * The record is removed only from the inner array, and the filter is left as it was.
     */
    override fun removeAt(index: Int): InformationRegisterRecord {
        return recordsArray.removeAt(index)
    }

    override fun removeRange(from: Int, to: Int) {
        return recordsArray.removeRange(from, to)
    }

    override fun retainAll(elements: IG5Iterable<*>): Boolean {
        return recordsArray.retainAll(elements)
    }

    override fun reverse(from: Int, to: Int) {
        return recordsArray.reverse(from, to)
    }

    override fun set(index: Int, element: InformationRegisterRecord) {
        return recordsArray.set(index, element)
    }

    override fun single(): InformationRegisterRecord {
        return recordsArray.single()
    }

    override fun size(): Int {
        return recordsArray.size()
    }

    /**
     * Only the range from to to is sorted, using the comparator, by the inner array.
     */
    override fun sort(from: Int, to: Int, comparator: Comparator<in InformationRegisterRecord>) {
        return recordsArray.sort(from, to, comparator)
    }

    /**
     * The result is the inner array's plain IG5Array, not an InformationRegisterRecordArray, so it
     * carries no set type, metadata or filter.
     */
    override fun subArray(from: Int, to: Int): IG5Array<InformationRegisterRecord> {
        return recordsArray.subArray(from, to)
    }

    /**
     * Returns the same value as the type property passed to the constructor.
     */
    override fun getG5Type(): RegisterSetType {
        return type
    }

    /**
     * Returns whatever asCollection returns for the inner array.
     */
    val recordList: MutableList<InformationRegisterRecord>
        get() {
            return recordsArray.asCollection()
        }
}
