/*
 * Exercises the manager on the Goods register: records and keys, set filters, loading, checked set
 * writes, blob references, and single-record operations guarded by digests. JUnit makes a fresh
 * instance for each test, so each test starts from a new Fixture. Keys are built through the
 * layout's runtime support. Records are rendered as "item/warehouse/quantity" strings so expected
 * sets read directly. store writes through a set whose filter is initialized without any
 * dimension. Tests that need a dimension filter use fixture.recordSet instead.
 */
package com.e1c.g5rt.appengine.informationregister.runtime

import com.e1c.g5rt.appengine.core.entity.runtime.persistence.ConcurrentEntityModificationException
import com.e1c.g5rt.appengine.informationregister.runtime.Fixture.Companion.month
import com.e1c.g5rt.appengine.informationregister.runtime.exceptions.InformationRegisterNotUniqueRecordException
import com.e1c.g5rt.appengine.informationregister.runtime.exceptions.InformationRegisterRecordDoesntMatchFilterException
import com.e1c.g5rt.appengine.informationregister.runtime.exceptions.InformationRegisterRecordSetFilterNotInitializedException
import com.e1c.g5rt.blobstorage.api.BlobId
import com.e1c.g5rt.types.base.UndefinedG5Type
import com.e1c.g5rt.types.struct.exceptions.FieldFacetsViolationsException
import com.e1c.g5rt.types.struct.exceptions.IncompatibleValueTypeException
import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.utils.common.LangAlias
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.math.BigDecimal

class NonPeriodicRegisterTest {
    private val fixture = Fixture()
    private val host = fixture.host
    private val manager = fixture.manager
    private val goods = host.register("Goods")

    /**
     * Values go in dimension order. Passing register = "Rates" builds a key of the other register,
     * which tests use to check that foreign keys are refused.
     */
    private fun key(vararg values: Any, register: String = "Goods"): InformationRegisterRecordKey =
        host.layoutProvider.getLayout(host.register(register).keyType)
            .let { it.runtimeSupport().createInstance(it, arrayOf(*values)) } as InformationRegisterRecordKey

    /**
     * getRecord fills Item and Warehouse from the key. Quantity is then set on top.
     */
    private fun record(item: String, warehouse: String, quantity: Int) = manager.getRecord(key(item, warehouse))
        .also { it.setPropertyValue(QName.of("Quantity"), BigDecimal(quantity)) }

    private fun row(r: InformationRegisterRecord) =
        "${r.getFieldValue(0)}/${r.getFieldValue(1)}/${(r.getFieldValue(2) as BigDecimal).stripTrailingZeros().toPlainString()}"

    private fun stored(vararg filter: Pair<String, Any>) = fixture.load("Goods", *filter).map { row(it) }.toSet()

    /**
     * Gives null when no record has this key.
     */
    private fun find(item: String, warehouse: String) = manager.findRecord(key(item, warehouse), false)?.let { row(it) }

    /** Adds the rows without replacing, through a set whose filter uses no dimension. */
    private fun store(vararg rows: InformationRegisterRecord) {
        val set = manager.getRecordArray(goods.recordSetType)
        // With no dimension in use, the non-replacing write only adds the rows.
        set.index.setInitialized(true)
        set.recordList.addAll(rows)
        manager.writeRecords(set, false)
    }

    @Test
    fun `a record tracks edits after init, derives and takes its key, and gives digest and key hash`() {
        val record = manager.getRecord(key("Tea", "Main"))
        // A record fresh from getRecord counts as unmodified.
        assertFalse(record.isModified())
        val digest = record.digest
        record.setPropertyValue(QName.of("Quantity"), BigDecimal(3))
        assertTrue(record.isModified())
        assertNotEquals(digest, record.digest)
        // Setting the Russian name changes Warehouse, and recordKey follows the fields: its hash
        // now equals the hash of the Tea/Depot key.
        record.setPropertyValue(QName.of("Склад"), "Depot")
        assertEquals(key("Tea", "Depot").getKeyHash(), record.recordKey.getKeyHash())
        // The set's filter matches Depot, so the write passes the filter check. Afterwards the
        // record is unmodified again.
        val set = fixture.recordSet("Goods", "Warehouse" to "Depot")
        set.recordList.add(record)
        manager.writeRecords(set)
        assertFalse(record.isModified())

        // Assigning a key copies its values into the dimension fields without marking the record
        // modified.
        record.recordKey = key("Salt", "Shop")
        assertEquals(listOf("Salt", "Shop"), listOf(record.getFieldValue(0), record.getFieldValue(1)))
        assertFalse(record.isModified())
        // A key of the Rates register is refused with IllegalArgumentException.
        assertThrows<IllegalArgumentException> { record.recordKey = key(month(1), "USD", register = "Rates") }

        val (a, b) = key("Tea", "Main") to key("Tea", "Main")
        assertEquals(a.getKeyHash(), b.getKeyHash())
        assertEquals(a.getKeyHashString(), b.getKeyHashString())
        // Swapping the two values changes both hashes, so dimension order counts.
        for (other in listOf(key("Tea", "Depot"), key("Main", "Tea"))) {
            assertNotEquals(a.getKeyHash(), other.getKeyHash())
            assertNotEquals(a.getKeyHashString(), other.getKeyHashString())
        }
    }

    @Test
    fun `the filter takes values by either language's name and sets and gives them by English name`() {
        val filter = manager.getRecordArray(goods.recordSetType).index
        assertFalse(filter.isInitialized)
        // Values may be set in any order and by either language's name. The first value already
        // makes the filter initialized.
        filter.setDimensionValue(QName.of("Склад"), "Main")
        filter.setDimensionValue(QName.of("Item"), "Tea")
        assertTrue(filter.isInitialized)
        assertEquals(mapOf(QName.of("Item") to "Tea", QName.of("Warehouse") to "Main"), filter.getValues())
        // setValues replaces everything, so Item falls out of use.
        filter.setValues(mapOf(QName.of("Warehouse") to "Depot"))
        assertEquals(mapOf(QName.of("Warehouse") to "Depot"), filter.getValues())
        assertFalse(filter.items[0].isUsed)
    }

    @Test
    fun `the filter refuses an unknown name, a wrong type and a too long string, leaving the item as it was`() {
        val filter = manager.getRecordArray(goods.recordSetType).index
        // Each refusal leaves item 0 with value "" and unused. Item allows ten characters, so the
        // eleven-letter string is refused.
        val e = assertThrows<IllegalArgumentException> { filter.setDimensionValue(QName.of("Color"), "Red") }
        assertTrue(e.message!!.startsWith("Dimension Color not found"), e.message)
        assertThrows<IncompatibleValueTypeException> { filter.setDimensionValue(QName.of("Item"), BigDecimal.ONE) }
        assertThrows<FieldFacetsViolationsException> { filter.setDimensionValue(QName.of("Товар"), "ABCDEFGHIJK") }
        assertEquals("" to false, filter.items[0].value to filter.items[0].isUsed)
        assertFalse(filter.isInitialized)
        filter.setDimensionValue(QName.of("Item"), "Tea")
        // After a valid value is set, the same failures leave "Tea" in place, still used.
        assertThrows<IncompatibleValueTypeException> { filter.setDimensionValue(QName.of("Item"), BigDecimal.ONE) }
        assertThrows<FieldFacetsViolationsException> { filter.setDimensionValue(QName.of("Item"), "ABCDEFGHIJK") }
        assertEquals("Tea" to true, filter.items[0].value to filter.items[0].isUsed)
        // Exactly ten characters is accepted.
        filter.setDimensionValue(QName.of("Item"), "ABCDEFGHIJ")
        assertEquals("ABCDEFGHIJ", filter.items[0].value)
    }

    @Test
    fun `load returns exactly the stored records matching a one or two dimension filter`() {
        store(record("Tea", "Main", 1), record("Milk", "Main", 2), record("Tea", "Depot", 3))
        assertEquals(setOf("Tea/Main/1", "Milk/Main/2"), stored("Warehouse" to "Main"))
        assertEquals(setOf("Tea/Main/1", "Tea/Depot/3"), stored("Товар" to "Tea"))
        assertEquals(setOf("Tea/Depot/3"), stored("Item" to "Tea", "Warehouse" to "Depot"))
        // An unmatched filter gives an empty result rather than an error.
        assertEquals(emptySet<String>(), stored("Item" to "Salt"))
        val e = assertThrows<InformationRegisterRecordSetFilterNotInitializedException> {
            // This set's filter was never initialized, unlike those that fixture.load prepares.
            manager.load(manager.getRecordArray(goods.recordSetType))
        }
        assertEquals("Отбор не инициализирован", e.message)
    }

    @Test
    fun `a set write replaces or adds rows, calls the handler with completed arguments and leaves records unmodified`() {
        store(record("Tea", "Depot", 9))
        val set = fixture.recordSet("Goods", "Warehouse" to "Main")
        // A replacing write through a Warehouse = Main filter replaces only Main rows. Tea/Depot/9
        // stays.
        val tea = fixture.add(set, "Item" to "Tea", "Quantity" to BigDecimal(1))
        fixture.add(set, "Item" to "Milk", "Quantity" to BigDecimal(2))
        manager.writeRecords(set, true, "a", "b", "c")
        // The second replacing write leaves only Tea at 5 for Main, so Milk/Main/2 disappears.
        fixture.recordSet("Goods", "Warehouse" to "Main").also { fixture.add(it, "Item" to "Tea", "Quantity" to BigDecimal(5)) }
            .let { manager.writeRecords(it, true) }
        assertEquals(setOf("Tea/Main/5", "Tea/Depot/9"), stored())
        // A replacing write keeps its records in the set.
        assertEquals(2, set.size())
        assertFalse(tea.isModified())

        val added = fixture.recordSet("Goods", "Warehouse" to "Main")
        fixture.add(added, "Item" to "Salt", "Quantity" to BigDecimal(3))
        manager.writeRecords(added, false, "x")
        assertEquals(setOf("Tea/Main/5", "Salt/Main/3", "Tea/Depot/9"), stored())
        // A non-replacing write leaves its set empty.
        assertTrue(added.isEmpty())
        // drop(1) skips the store call. The handler then sees the "a", "b", "c" write as two
        // records with "a", "b", the bare write as one record with two UndefinedValue, and the "x"
        // write as one record with "x" plus UndefinedValue.
        assertEquals(
            listOf(2 to listOf<Any>("a", "b"), 1 to listOf(UndefinedG5Type.UndefinedValue, UndefinedG5Type.UndefinedValue), 1 to listOf("x", UndefinedG5Type.UndefinedValue)),
            fixture.handler.writes.drop(1),
        )
    }

    @Test
    fun `a record with a blob gets its key hash stored and its blob registered, and a rewrite without it unregisters it`() {
        val set = fixture.recordSet("Goods", "Warehouse" to "Main")
        val photo = fixture.add(set, "Item" to "Tea", "Photo" to BlobId("p1"))
        // Milk has neither Photo nor Quantity, and its quantity reads back as 0.
        fixture.add(set, "Item" to "Milk")
        manager.writeRecords(set)
        // The write fills KeyHash with the Base64 form of the key digest, and the stored copy
        // carries the same value.
        val keyHash = photo.getPropertyValue(QName.of("KeyHash")) as String
        assertEquals(manager.getKeyDigest(key("Tea", "Main")).toBase64String(), keyHash)
        assertEquals(keyHash, manager.findRecord(key("Tea", "Main"), false)!!.getPropertyValue(QName.of("KeyHash")))
        // Blob references are registered under the key hash joined by "#" to the register's
        // uniqueId.
        val entityId = "$keyHash#${goods.uniqueId}"
        assertEquals(listOf(BlobId("p1")), host.binaryDataManager.getBlobRefs(entityId).map { it.blobId })

        set.recordList.remove(photo)
        // Rewriting the set without Tea deletes Tea's record and drops its blob reference.
        manager.writeRecords(set)
        assertEquals(emptySet<Any>(), host.binaryDataManager.getBlobRefs(entityId))
        assertEquals(setOf("Milk/Main/0"), stored())
    }

    @Test
    fun `a set write refuses an uninitialized filter, a record off the filter and a repeated or stored key, with Russian messages`() {
        store(record("Tea", "Main", 1))
        val e1 = assertThrows<InformationRegisterRecordSetFilterNotInitializedException> {
            manager.writeRecords(manager.getRecordArray(goods.recordSetType))
        }
        assertEquals("Отбор не инициализирован", e1.message)

        val offFilter = fixture.recordSet("Goods", "Warehouse" to "Main")
        fixture.add(offFilter, "Item" to "Salt")
        // Record [1] has Depot against a Main filter. In the RU host the message names the field
        // Склад.
        fixture.add(offFilter, "Item" to "Milk", "Warehouse" to "Depot")
        val e2 = assertThrows<InformationRegisterRecordDoesntMatchFilterException> { manager.writeRecords(offFilter) }
        assertEquals("Значение \"Depot\" поля \"Склад\" записи [1] не соответствует значению в отборе \"Main\"", e2.message)
        val english = Fixture(LangAlias.EN)
        val offFilterEn = english.recordSet("Goods", "Warehouse" to "Main")
        english.add(offFilterEn, "Item" to "Milk", "Warehouse" to "Depot")
        val e3 = assertThrows<InformationRegisterRecordDoesntMatchFilterException> { english.manager.writeRecords(offFilterEn) }
        // In the EN host the field is named Warehouse, and the index is [0] because this set holds
        // only that record.
        assertEquals("Значение \"Depot\" поля \"Warehouse\" записи [0] не соответствует значению в отборе \"Main\"", e3.message)

        val twice = fixture.recordSet("Goods", "Warehouse" to "Main")
        // Salt sits at [0] and [2], and the message names both indexes.
        listOf("Salt", "Milk", "Salt").forEach { fixture.add(twice, "Item" to it) }
        val e4 = assertThrows<InformationRegisterNotUniqueRecordException> { manager.writeRecords(twice) }
        assertEquals("Значения ключевых полей в записях [0] и [2] набора совпадают", e4.message)

        val again = fixture.recordSet("Goods", "Warehouse" to "Main")
        listOf("Salt", "Tea").forEach { fixture.add(again, "Item" to it, "Quantity" to BigDecimal(7)) }
        // Tea/Main is already stored, so the non-replacing write is refused as a whole and Salt is
        // not stored either.
        val e5 = assertThrows<InformationRegisterNotUniqueRecordException> { manager.writeRecords(again, false) }
        assertEquals("Запись набора в базу данных нарушит уникальность записей в регистре сведений", e5.message)
        assertEquals(setOf("Tea/Main/1"), stored())
    }

    @Test
    fun `single-record calls get, find, write, move and delete records`() {
        val byKey = manager.getRecord(key("Tea", "Main"))
        assertEquals(listOf("Tea", "Main"), listOf(byKey.getFieldValue(0), byKey.getFieldValue(1)))
        // A record made from the entity type starts with empty dimension strings.
        val byEntity = manager.getRecordByEntity(goods.recordType)
        assertEquals(listOf("", ""), listOf(byEntity.getFieldValue(0), byEntity.getFieldValue(1)))

        manager.write(record("Tea", "Main", 1))
        // With or without the second argument, a write of a new key stores the record.
        manager.write(record("Milk", "Main", 2), true)
        assertEquals("Tea/Main/1", find("Tea", "Main"))
        assertEquals("Milk/Main/2", find("Milk", "Main"))
        assertNull(find("Tea", "Depot"))

        val set = fixture.recordSet("Goods", "Warehouse" to "Depot")
        // The new record takes Depot from the filter and is appended to the set.
        val fromSet = manager.getRecordFromArray(set)
        assertEquals("Depot", fromSet.getFieldValue(1))
        assertEquals(listOf(fromSet), set.recordList)

        val tea = manager.findRecord(key("Tea", "Main"), false)!!
        assertEquals(tea.digest, manager.getDigest(tea))
        assertEquals(key("Tea", "Main").getKeyHash(), manager.getKeyDigest(key("Tea", "Main")))
        // toEntity turns a record into its key.
        assertEquals(key("Tea", "Main").getKeyHash(), (manager.toEntity(tea) as InformationRegisterRecordKey).getKeyHash())
        val digest = manager.getDigest(tea)
        tea.setPropertyValue(QName.of("Warehouse"), "Depot")
        // The record moves from Tea/Main to its new key, Tea/Depot, because the digest matches the
        // stored record.
        manager.replaceRecord(tea, key("Tea", "Main"), digest)
        assertNull(find("Tea", "Main"))
        assertEquals("Tea/Depot/1", find("Tea", "Depot"))

        // With no old key and no digest, replaceRecord inserts the record.
        manager.replaceRecord(record("Salt", "Main", 3), null, null)
        assertEquals("Salt/Main/3", find("Salt", "Main"))
        // With a null second argument, the record at this key is removed.
        manager.writeRecordByKey(key("Salt", "Main"), null)
        assertNull(find("Salt", "Main"))
        assertEquals(setOf("Tea/Depot/1", "Milk/Main/2"), stored())
        assertThrows<UnsupportedOperationException> { manager.delete(key("Tea", "Depot")) }
    }

    @Test
    fun `moves, inserts and deletions by key refuse a stale digest or a taken key and change nothing`() {
        manager.write(record("Tea", "Main", 1))
        manager.write(record("Milk", "Main", 2))
        val milk = manager.findRecord(key("Milk", "Main"), false)!!
        // Taken from Tea's record, so it is stale for Milk.
        val stale = manager.getDigest(manager.findRecord(key("Tea", "Main"), false)!!)

        milk.setPropertyValue(QName.of("Item"), "Salt")
        // The digest does not match Milk's stored one, so the move is refused.
        assertThrows<ConcurrentEntityModificationException> { manager.replaceRecord(milk, key("Milk", "Main"), stale) }
        milk.setPropertyValue(QName.of("Item"), "Tea")
        // With the correct digest, the move still fails because Tea/Main is taken.
        assertThrows<InformationRegisterNotUniqueRecordException> {
            manager.replaceRecord(milk, key("Milk", "Main"), manager.getDigest(manager.findRecord(key("Milk", "Main"), false)!!))
        }
        // Inserting a key that is already stored is refused.
        assertThrows<InformationRegisterNotUniqueRecordException> { manager.replaceRecord(record("Tea", "Main", 5), null, null) }
        assertThrows<ConcurrentEntityModificationException> { manager.writeRecordByKey(key("Milk", "Main"), stale) }
        // None of the refused calls changed the stored records.
        assertEquals(setOf("Tea/Main/1", "Milk/Main/2"), stored())
    }
}
