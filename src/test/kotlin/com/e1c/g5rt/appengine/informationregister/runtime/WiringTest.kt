/*
 * Checks how the Fixture's module is wired, starting with the manager's implementation class and
 * the converter, migration and control objects it exposes. It then checks the views built for the
 * Rates and Goods registers and the runtime support that turns key values into record keys. It
 * ends with a write of a Goods record set through the manager and a load of it back.
 */
package com.e1c.g5rt.appengine.informationregister.runtime

import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5rt.appengine.informationregister.runtime.Fixture.Companion.month
import com.e1c.g5rt.appengine.informationregister.runtime.internal.InformationRegisterService
import com.e1c.g5rt.appengine.informationregister.runtime.migration.PeriodStartConverter
import com.e1c.g5rt.appengine.informationregister.runtime.migration.RecordUniquenessControlChecker
import com.e1c.g5rt.appengine.informationregister.runtime.migration.RecordUniquenessControlConverter
import com.e1c.g5rt.blobstorage.api.BlobId
import com.e1c.g5rt.types.struct.IG5StructuralType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.math.BigDecimal

class WiringTest {
    /**
     * A fresh Fixture per test method, as JUnit creates a new instance for each.
     */
    private val fixture = Fixture()
    private val host = fixture.host

    @Test
    fun `factories give working objects and the BSL provider yields the manager`() {
        val module = fixture.module
        assertTrue(module.manager is InformationRegisterService)
        assertSame(PeriodStartConverter, module.fieldConverter)
        // The same PeriodStartConverter object serves as both field converter and field migration.
        assertSame(PeriodStartConverter, module.fieldMigration)
        assertSame(RecordUniquenessControlConverter, module.controlConverter)
        assertSame(RecordUniquenessControlChecker, module.controlLogProvider)
        assertTrue(host.view("Goods").fields.isNotEmpty())
    }

    @Test
    fun `runtime support builds keys, records and dimensions keys and gives null for another type`() {
        val pack = host.register("Rates")
        val support = fixture.module.runtimeSupportFactory
        val key = host.layoutProvider.getLayout(pack.keyType).let { it.runtimeSupport().createInstance(it, arrayOf(month(1), "USD")) }
        assertTrue(key is InformationRegisterRecordKey)
        val record = fixture.manager.getRecord(key as InformationRegisterRecordKey)
        // The record built from the key splits it: Currency goes to the dimensions key and Period
        // stays first in the record key.
        assertEquals("USD", record.getDimensionsKey().getFieldValue(0))
        assertEquals(month(1), record.recordKey.getFieldValue(0))
        // An anonymous structural type unknown to the factory gets null rather than an exception.
        assertNull(support.createRuntimeSupport(object : IG5StructuralType {}, host.snapshot))
    }

    @Test
    fun `the view has the record's fields in layout order, the key fields and the RecordKey attribute`() {
        val view = host.view("Rates")
        // The record's own fields come first in layout order, then PeriodEnd, with the RecordKey
        // attribute last.
        assertEquals(listOf("Period", "Currency", "Rate", "PeriodEnd", "RecordKey"), view.fields.map { it.name.fullName })
        assertEquals(listOf("Period", "Currency"), view.keyFields.map { it.name.fullName })
        val recordKey = view.fields.last()
        // RecordKey is not an ITableField, so it is not a table column, and its type domain is the
        // register's key type.
        assertFalse(recordKey is ITableField)
        assertEquals(host.register("Rates").keyType, recordKey.typeDomain)
        // filterIsInstance keeps only columns; Item precedes the filter dimension Warehouse, and
        // KeyHash comes after the record's fields.
        assertEquals(listOf("Item", "Warehouse", "Quantity", "Photo", "KeyHash"), host.view("Goods").fields.filterIsInstance<ITableField>().map { it.name.fullName })
    }

    @Test
    fun `a record set written through the manager loads back`() {
        val set = fixture.recordSet("Goods", "Warehouse" to "Main")
        fixture.add(set, "Item" to "Tea", "Quantity" to BigDecimal("2.5"), "Photo" to BlobId("b1"))
        fixture.manager.writeRecords(set)
        val loaded = fixture.load("Goods", "Warehouse" to "Main").single()
        // BigDecimal equality counts scale, so this passes only if Quantity comes back as 2.50,
        // not 2.5; fields 0..3 are read in layout order.
        assertEquals(listOf("Tea", "Main", BigDecimal("2.50"), BlobId("b1")), (0..3).map { loaded.getFieldValue(it) })
    }
}
