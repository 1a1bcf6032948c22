/*
 * Migrates a daily-rates register to other periodicities through one MigrationRun and checks both
 * the result and the stored data. Each test writes records through the manager, calls host.migrate
 * with a new description, and reads back (Period, Currency) pairs. The run combines the module's
 * field converter, field migration, control converter and control log provider. Together they
 * truncate periods, detect keys that become duplicates and turn those into log records. When
 * duplicates are found, the result has applied false and the stored records stay as they were.
 */
package com.e1c.g5rt.appengine.informationregister.runtime

import com._1c.dmf.model.ControlStaticInfo
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5rt.appengine.core.runtime.api.UpdateLogRecord
import com.e1c.g5rt.appengine.host.Host
import com.e1c.g5rt.appengine.host.RegisterDescription
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity.DAY
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity.MONTH
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity.QUARTER
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity.SECOND
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity.YEAR
import com.e1c.g5rt.datalayer.migration.MigrationContext
import com.e1c.g5rt.datalayer.migration.MigrationResult
import com.e1c.g5rt.datalayer.migration.MigrationRun
import com.e1c.g5rt.datalayer.migration.MigrationSide
import com.e1c.g5rt.types.utils.QName
import example.Wiring
import example.dailyRates
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.math.BigDecimal
import java.time.LocalDateTime

class MigrationTest {
    /**
     * All migrations in a test run on this one host, so the loop in the first test migrates the
     * MONTH result on to QUARTER and YEAR.
     */
    private val host = Host(listOf(dailyRates(DAY)), RecordingHandler())
    private val module = Wiring(host)
    private val manager = module.manager
    private val run = MigrationRun(
        host.executor, host.connection, listOf(module.fieldConverter, module.fieldMigration),
        listOf(module.controlConverter), listOf(module.controlLogProvider),
    )

    private fun day(y: Int, m: Int, d: Int) = LocalDateTime.of(y, m, d, 0, 0)

    /** Writes one currency's daily rates through the manager. */
    private fun write(currency: String, vararg days: LocalDateTime) {
        // Fixing Currency in the filter makes the replacing write touch only that currency's
        // stored records.
        val set = manager.getRecordArray(host.register("DailyRates").recordSetType)
        set.index.setDimensionValue(QName.of("Currency"), currency)
        days.forEachIndexed { i, period ->
            val record = manager.getRecordFromArray(set)
            record.setPropertyValue(QName.of("Period"), period)
            // Rates are 1, 2, … in day order. The tests compare only periods and currencies.
            record.setPropertyValue(QName.of("Rate"), BigDecimal(i + 1))
        }
        manager.writeRecords(set)
    }

    /** (Period, Currency) of every stored record, loaded through the manager. */
    private fun stored(): List<List<Any?>> {
        val set = manager.getRecordArray(host.register("DailyRates").recordSetType)
        set.index.setInitialized(true)
        manager.load(set)
        // Currencies are all three letters, so the concatenated key sorts by currency first, then
        // by period text. For example, "EUR2025-08-20T00:00" sorts before "EUR2026-05-31T00:00",
        // and both sort before any USD entry.
        return set.recordList.map { listOf(it.getFieldValue(0), it.getFieldValue(1)) }.sortedBy { "${it[1]}${it[0]}" }
    }

    private fun migrate(periodicity: Periodicity): MigrationResult = host.migrate(dailyRates(periodicity), run)

    @Test
    fun `coarser periodicity truncates every old period to its month, quarter and year start`() {
        write("EUR", day(2025, 8, 20), day(2026, 5, 31))
        write("USD", day(2026, 2, 14))
        // Expected periods follow stored() order: EUR 2025-08-20, EUR 2026-05-31, USD 2026-02-14.
        for ((periodicity, expected) in listOf(
            MONTH to listOf(day(2025, 8, 1), day(2026, 5, 1), day(2026, 2, 1)),
            QUARTER to listOf(day(2025, 7, 1), day(2026, 4, 1), day(2026, 1, 1)),
            YEAR to listOf(day(2025, 1, 1), day(2026, 1, 1), day(2026, 1, 1)),
        )) {
            val result = migrate(periodicity)
            assertTrue(result.applied, "$periodicity: $result")
            // No currency has two days that share a month, quarter or year start, so the control
            // finds no rows.
            assertEquals(emptyMap<String, Any>(), result.controlRows)
            assertEquals(expected.zip(listOf("EUR", "EUR", "USD")) { p, c -> listOf(p, c) }, stored(), "$periodicity")
        }
    }

    @Test
    fun `uniqueness control finds at most five colliding key groups in period order and stops the migration`() {
        // ZZZ collides in January. AAA to EEE each collide in February. GGG lands in February and
        // March, so it stays unique. That makes six colliding groups over 14 records.
        write("ZZZ", day(2026, 1, 5), day(2026, 1, 20))
        for (c in listOf("AAA", "BBB", "CCC", "DDD", "EEE")) write(c, day(2026, 2, 3), day(2026, 2, 17))
        write("GGG", day(2026, 2, 3), day(2026, 3, 3))
        val before = stored()

        val result = migrate(MONTH)

        val control = result.controls.single()
        assertEquals("RECORD_UNIQUENESS_CONTROL", control.staticInfo.code)
        assertEquals(listOf("DailyRates", "Period, Currency"), control.staticInfo.getParameters())
        assertTrue(control.isCritical)
        // Groups come in period order and stop after five: ZZZ (January) leads, then AAA to DDD,
        // and EEE is dropped.
        assertEquals(
            listOf(listOf(day(2026, 1, 1), "ZZZ")) + listOf("AAA", "BBB", "CCC", "DDD").map { listOf(day(2026, 2, 1), it) },
            control.rows,
        )
        assertFalse(result.applied)
        assertEquals(14, before.size)
        // The failed migration must leave the stored records exactly as they were.
        assertEquals(before, stored())
    }

    @Test
    fun `the checker logs one ERROR record listing the colliding groups and nothing for another control`() {
        write("EUR", day(2026, 2, 5), day(2026, 2, 20))
        write("USD", day(2026, 3, 1), day(2026, 3, 31))

        val result = migrate(MONTH)

        // EUR's 5 and 20 February both become 2026-02-01, and USD's 1 and 31 March both become
        // 2026-03-01. Each group is listed as a DATETIME and a quoted currency on its own
        // tab-indented line.
        val message = "Записи регистра сведений \"DailyRates\" стали неуникальными.\n" +
            "\t\tЗначения ключевых полей (Period, Currency) нескольких неуникальных записей:\n" +
            "\t\tDATETIME(2026, 2, 1, 0, 0, 0), \"EUR\"\n" +
            "\t\tDATETIME(2026, 3, 1, 0, 0, 0), \"USD\""
        assertEquals(listOf(UpdateLogRecord(UpdateLogRecord.Level.ERROR, message)), result.logRecords)
        val rows = result.controls.single().rows
        // Given the same rows under another control code, the provider makes no log records.
        assertEquals(emptyList<UpdateLogRecord>(), module.controlLogProvider.createLogRecords(ControlStaticInfo("OTHER_CONTROL", listOf("DailyRates", "Period")), rows))
    }

    @Test
    fun `conditions are false for finer, equal or daily periodicity, another field, another view and carried fields`() {
        val view = host.view("DailyRates")
        // The informationRegister entry is omitted when register is false, so the side no longer
        // describes a register's view.
        fun side(periodicity: Periodicity, register: Boolean = true) = MigrationSide(
            view, mapOf("periodicity" to periodicity) + if (register) mapOf("informationRegister" to "DailyRates") else emptyMap(),
        )
        fun periodStart(old: Periodicity, new: Periodicity, field: String = "Period") = MigrationContext(side(old), side(new)).let {
            // Evaluates the field converter's condition for the named field's holder on the new
            // side.
            module.fieldConverter.convertCondition.test(it, it.newFieldHolders.getValue(ShortName.unqualified(field)))
        }
        assertTrue(periodStart(DAY, MONTH))
        assertFalse(periodStart(MONTH, DAY), "finer")
        assertFalse(periodStart(MONTH, MONTH), "same")
        // A coarser target that is DAY still yields false.
        assertFalse(periodStart(SECOND, DAY), "coarser, ends at DAY")
        assertFalse(periodStart(DAY, MONTH, "Currency"), "another field")

        fun control(register: Boolean) = MigrationContext(side(DAY, register), side(MONTH, register)).let {
            // The control converter's condition is tested on the new view holder and depends on
            // the informationRegister entry.
            module.controlConverter.convertCondition.test(it, it.newViewHolder)
        }
        assertTrue(control(true))
        assertFalse(control(false), "not a register's view")

        // Same periodicity, the resource made a dimension: the key changes but every field is carried,
        // so the run makes no control and truncates nothing.
        write("EUR", day(2026, 2, 5), day(2026, 2, 20))
        val daily = dailyRates(DAY)
        // DAY periodicity with Rate moved from the resources into the dimensions. The resource
        // list is empty.
        val result = host.migrate(RegisterDescription("ДневныеКурсы", "DailyRates", DAY, daily.dimensions + daily.resources, emptyList()), run)
        assertTrue(result.applied)
        assertEquals(emptyList<Any>(), result.controls)
        // Periods keep their exact days, so nothing was truncated.
        assertEquals(listOf(listOf(day(2026, 2, 5), "EUR"), listOf(day(2026, 2, 20), "EUR")), stored())
    }
}
