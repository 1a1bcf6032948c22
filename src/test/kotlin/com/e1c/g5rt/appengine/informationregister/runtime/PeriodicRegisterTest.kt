/*
 * Tests periodic register writes through the Fixture's manager by loading one currency's records
 * back and comparing their Period to PeriodEnd map with an expected chain. In that chain each
 * period ends at the next stored period of the same currency, and the last one ends at
 * MAX_G5_DATETIME. The tests cover whole-set writes filtered on Currency and slice writes filtered
 * on Period and Currency, each replacing or not. They also cover refusal of a stored key or the
 * maximum date, and the keys a record gives for each privilege.
 */
package com.e1c.g5rt.appengine.informationregister.runtime

import com.e1c.g5.datalayer.types.G5DateTimeConstraints.MAX_G5_DATETIME
import com.e1c.g5rt.appengine.informationregister.common.InformationRegisterPrivilege
import com.e1c.g5rt.appengine.informationregister.common.types.InformationRegisterDimensionsKey
import com.e1c.g5rt.appengine.informationregister.runtime.Fixture.Companion.month
import com.e1c.g5rt.appengine.informationregister.runtime.exceptions.InformationRegisterInvalidPeriodValueException
import com.e1c.g5rt.appengine.informationregister.runtime.exceptions.InformationRegisterNotUniqueRecordException
import com.e1c.g5rt.types.utils.QName
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.math.BigDecimal
import java.time.LocalDateTime

class PeriodicRegisterTest {
    /**
     * JUnit creates a new instance for each test method by default, so each test gets its own
     * Fixture and manager.
     */
    private val fixture = Fixture()
    private val manager = fixture.manager

    /** Whole-set write of one currency (filter on Currency only); each record's rate is its month. */
    private fun writeMonths(currency: String, vararg months: Int, replacing: Boolean = true) {
        // The filter names only Currency, so a record is keyed by the Period passed to add.
        val set = fixture.recordSet("Rates", "Currency" to currency)
        // Months may come in any order (e.g. 5, 1, 3), and each record's Rate equals its month
        // number, so a loaded rate shows which write it came from.
        months.forEach { fixture.add(set, "Period" to month(it), "Rate" to BigDecimal(it)) }
        manager.writeRecords(set, replacing)
    }

    /** Slice write: Period and Currency in the filter, [rate] null writes an empty set. */
    private fun writeSlice(m: Int, rate: String?, currency: String = "USD", replacing: Boolean = true) {
        // The added record names only Rate; the tests find it stored under this filter's Period
        // and Currency.
        val set = fixture.recordSet("Rates", "Period" to month(m), "Currency" to currency)
        if (rate != null) fixture.add(set, "Rate" to BigDecimal(rate))
        manager.writeRecords(set, replacing)
    }

    /** Period → PeriodEnd of one currency's records, as load reads them back. */
    private fun ends(currency: String): Map<Any, Any> =
        fixture.load("Rates", "Currency" to currency)
            .sortedBy { it.getPropertyValue(QName.of("Period")) as LocalDateTime }
            .associate { it.getPropertyValue(QName.of("Period")) to it.getPropertyValue(QName.of("PeriodEnd")) }

    /**
     * Pairs each month with the next argument, so months must be given in ascending order:
     * chain(1, 3, 5) is month(1)→month(3), month(3)→month(5), month(5)→MAX_G5_DATETIME.
     */
    private fun chain(vararg months: Int): Map<Any, Any> =
        months.indices.associate { i -> month(months[i]) to (if (i < months.lastIndex) month(months[i + 1]) else MAX_G5_DATETIME) }

    @Test
    fun `a whole-set write ends each record at the next period of its dimensions`() {
        // Input order 5, 1, 3 still yields ends in period order.
        writeMonths("USD", 5, 1, 3)
        assertEquals(chain(1, 3, 5), ends("USD"))

        writeMonths("EUR", 2, 4)
        // Writing EUR leaves the USD chain untouched, since ends are computed per currency.
        assertEquals(chain(2, 4), ends("EUR"))
        assertEquals(chain(1, 3, 5), ends("USD"))

        // One set holding both currencies, interleaved by period: each keeps its own chain.
        val all = fixture.recordSet("Rates").also { it.index.setInitialized(true) }
        for ((currency, m) in listOf("USD" to 1, "EUR" to 2, "USD" to 3)) {
            fixture.add(all, "Period" to month(m), "Currency" to currency, "Rate" to BigDecimal(m))
        }
        // USD month(1) ends at month(3), not at EUR's month(2), which lies between them.
        manager.writeRecords(all)
        // The stored USD month(5) no longer appears after this write, so only 1 and 3 remain.
        assertEquals(chain(1, 3), ends("USD"))
        assertEquals(chain(2), ends("EUR"))
    }

    @Test
    fun `a non-replacing whole-set write merges with the stored records and refuses a stored key`() {
        writeMonths("USD", 1, 5)
        writeMonths("USD", 3, replacing = false)
        // The inserted month(3) splits the stored pair: month(1) now ends at month(3) instead of
        // month(5).
        assertEquals(chain(1, 3, 5), ends("USD"))

        // Month 7 is new but month 3 is stored, and the whole write is refused.
        assertThrows(InformationRegisterNotUniqueRecordException::class.java) { writeMonths("USD", 7, 3, replacing = false) }
        // Month 7 from the refused write was not stored either.
        assertEquals(chain(1, 3, 5), ends("USD"))
    }

    @Test
    fun `slice writes insert, overwrite and remove a period and keep the neighbours' ends`() {
        writeMonths("USD", 3, 7)

        writeSlice(1, "1")
        // A slice before the first stored period ends at month(3), the next stored one.
        assertEquals(chain(1, 3, 7), ends("USD"))

        writeSlice(5, "5")
        // Inserting between 3 and 7 moves month(3)'s end from month(7) to month(5).
        assertEquals(chain(1, 3, 5, 7), ends("USD"))

        writeSlice(5, "55")
        // Overwriting an existing period changes only its rate, not any end.
        assertEquals(chain(1, 3, 5, 7), ends("USD"))
        val may = fixture.load("Rates", "Period" to month(5), "Currency" to "USD").single()
        // compareTo ignores scale, whereas BigDecimal.equals would fail if the stored rate came
        // back as, e.g., 55.00.
        assertEquals(0, BigDecimal("55").compareTo(may.getPropertyValue(QName.of("Rate")) as BigDecimal))

        // An empty write where nothing is stored removes nothing; at a stored period it removes that record.
        writeSlice(4, null)
        assertEquals(chain(1, 3, 5, 7), ends("USD"))
        writeSlice(3, null)
        // With month(3) removed, month(1) now ends at month(5).
        assertEquals(chain(1, 5, 7), ends("USD"))

        writeSlice(4, "4", currency = "EUR")
        assertEquals(chain(4), ends("EUR"))
        // A slice in another currency starts its own chain and leaves USD as it was.
        assertEquals(chain(1, 5, 7), ends("USD"))
    }

    @Test
    fun `a non-replacing slice write at a stored period is refused`() {
        writeMonths("USD", 3, 7)
        // Month 7 is already stored, so a non-replacing slice there throws.
        assertThrows(InformationRegisterNotUniqueRecordException::class.java) { writeSlice(7, "9", replacing = false) }
        // The stored chain is unchanged after the refusal.
        assertEquals(chain(3, 7), ends("USD"))
    }

    @Test
    fun `a period equal to the maximum date is refused with its value and record index`() {
        val set = fixture.recordSet("Rates", "Currency" to "USD")
        fixture.add(set, "Period" to month(1), "Rate" to BigDecimal.ONE)
        fixture.add(set, "Period" to MAX_G5_DATETIME, "Rate" to BigDecimal.ONE)
        // The offending record is the second one added, and the message numbers it [1], counting
        // from zero.
        val e = assertThrows(InformationRegisterInvalidPeriodValueException::class.java) { manager.writeRecords(set) }
        assertEquals("Значение \"31.12.3999 23:59:59\" периода записи [1] является недопустимым", e.message)
        // The valid month(1) record was not stored either; the write stored nothing.
        assertEquals(emptyMap<Any, Any>(), ends("USD"))
    }

    @Test
    fun `a periodic record gives its dimensions key for READ and itself for UPDATE, a non-periodic one refuses`() {
        val record = fixture.add(fixture.recordSet("Rates", "Currency" to "USD"), "Period" to month(2), "Rate" to BigDecimal.TEN)
        val key = record.getDimensionsKey()
        // As asserted, the dimensions key's type is the register's periodType().
        assertEquals(fixture.host.register("Rates").periodType(), key.getG5Type())
        // The key holds only the Currency value; the Period is not part of it.
        assertEquals(listOf<Any>("USD"), key.layout.fields().map { key.getFieldValue(it) })
        val read = record.getForPrivilege(InformationRegisterPrivilege.READ)
        assertTrue(read is InformationRegisterDimensionsKey)
        assertEquals(listOf<Any>("USD"), read.layout.fields().map { read.getFieldValue(it) })
        // UPDATE returns the very same record object, not a key.
        assertSame(record, record.getForPrivilege(InformationRegisterPrivilege.UPDATE))

        val goods = fixture.add(fixture.recordSet("Goods", "Warehouse" to "Main"), "Item" to "Tea")
        // Goods records carry no Period here, and asking one for a dimensions key throws.
        assertThrows(IllegalStateException::class.java) { goods.getDimensionsKey() }
        // Every privilege value is tried, so any privilege added later is covered too.
        for (privilege in InformationRegisterPrivilege.values()) {
            assertThrows(IllegalStateException::class.java) { goods.getForPrivilege(privilege) }
        }
    }
}
