/*
 * Exercises the register module against a host: Wiring obtains the module's components from its
 * factories and registers them, and main declares three registers and drives the manager through
 * them. For Prices, two records are written with replacing, then one of them is written again
 * without replacing and the expected uniqueness exception is caught. For ExchangeRates, three
 * months are written for one currency. For DailyRates, two days of one month are stored, a
 * migration to monthly periodicity is tried, one record is removed and written again, and the
 * migration is tried once more before the result is loaded.
 */
package example

import com.e1c.g5rt.appengine.host.FieldDescription
import com.e1c.g5rt.appengine.host.Host
import com.e1c.g5rt.appengine.host.RegisterDescription
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterManager
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecord
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecordArray
import com.e1c.g5rt.appengine.informationregister.runtime.component.BslSpiFactory
import com.e1c.g5rt.appengine.informationregister.runtime.component.ControlConverterFactory
import com.e1c.g5rt.appengine.informationregister.runtime.component.DataSpiFactory
import com.e1c.g5rt.appengine.informationregister.runtime.component.FieldConverterFactory
import com.e1c.g5rt.appengine.informationregister.runtime.component.MigrationFieldFactory
import com.e1c.g5rt.appengine.informationregister.runtime.exceptions.InformationRegisterNotUniqueRecordException
import com.e1c.g5rt.appengine.informationregister.runtime.internal.LazyServiceFactory
import com.e1c.g5rt.appengine.informationregister.runtime.internal.RegisterServiceFactory
import com.e1c.g5rt.appengine.informationregister.runtime.internal.ResolverFactory
import com.e1c.g5rt.appengine.informationregister.runtime.spi.InformationRegisterHandler
import com.e1c.g5rt.datalayer.migration.MigrationRun
import com.e1c.g5rt.types.base.G5NumberType
import com.e1c.g5rt.types.base.G5StringType
import com.e1c.g5rt.types.utils.QName
import java.math.BigDecimal
import java.time.LocalDateTime

/** The module's objects, obtained through its factories and handed to the host as its DI modules bind them. */
class Wiring(val host: Host) {
    /**
     * Factories receive host properties as lambdas rather than values, and get() yields the built
     * object.
     */
    val runtimeSupportFactory = LazyServiceFactory.create({ host.metadataResolver }, { host.runtimeManager }, { host.entityConverter }).get()
    val dataLayerSource = ResolverFactory.create { host.metadataResolver }.get()
    val fieldConverter = FieldConverterFactory.create().get()
    val fieldMigration = MigrationFieldFactory.create().get()
    val controlConverter = ControlConverterFactory.create().get()
    val controlLogProvider = DataSpiFactory.create().get()
    val manager: InformationRegisterManager

    init {
        host.addRuntimeComponentProvider(runtimeSupportFactory)
        host.addDataLayerSource(dataLayerSource)
        // Sixteen suppliers in the order of InformationRegisterService's constructor parameters;
        // host.executor serves both as the executor and as the temp tables manager.
        val services = RegisterServiceFactory.create(
            { host.request }, { host.layoutProvider }, { host.metadataProvider }, { host.viewRegistry },
            { host.accessControlManager }, { host.lockManager }, { host.persistence }, { host.executor },
            { host.executor }, { host.transactionManager }, { host.presentationService }, { host.valueComparator },
            { host.handler }, { host.accessDescriptorsManager }, { host.binaryDataManager }, { host.appliedContextManager },
        )
        // Two get() calls unwrap the factory result before it is cast to the manager interface.
        manager = BslSpiFactory.create { services.get() }.get().get() as InformationRegisterManager
    }
}

/**
 * Prices has no periodicity argument and declares one write handler parameter.
 */
val prices = RegisterDescription(
    "Цены", "Prices",
    dimensions = listOf(FieldDescription("Товар", "Item", G5StringType(20)), FieldDescription("Склад", "Warehouse", G5StringType(10))),
    resources = listOf(FieldDescription("Цена", "Price", G5NumberType(10, 2))),
    writeHandlerParameters = listOf("Source"),
)

fun dailyRates(periodicity: Periodicity) = RegisterDescription(
    "ДневныеКурсы", "DailyRates", periodicity,
    dimensions = listOf(FieldDescription("Валюта", "Currency", G5StringType(3))),
    resources = listOf(FieldDescription("Курс", "Rate", G5NumberType(10, 4))),
)

val rates = RegisterDescription(
    "КурсыВалют", "ExchangeRates", Periodicity.MONTH,
    dimensions = listOf(FieldDescription("Валюта", "Currency", G5StringType(3))),
    resources = listOf(FieldDescription("Курс", "Rate", G5NumberType(10, 4))),
)

/**
 * getRecordFromArray has already appended the record to the set and filled its key from the set's
 * used index items, so only the given properties are set here, by name.
 */
fun InformationRegisterManager.addRecord(set: InformationRegisterRecordArray, vararg values: Pair<String, Any>): InformationRegisterRecord {
    val record = getRecordFromArray(set)
    for ((name, value) in values) {
        record.setPropertyValue(QName.of(name), value)
    }
    return record
}

/**
 * Loads into a fresh set with the same index values, so the caller's set and its record list are
 * left untouched.
 */
fun InformationRegisterManager.read(set: InformationRegisterRecordArray): InformationRegisterRecordArray {
    val stored = getRecordArray(set.type)
    stored.index.setValues(set.index.getValues())
    load(stored)
    return stored
}

fun main() {
    // writeRecord runs before the service's filter, duplicate and period checks, so this prints
    // even for a write that later fails; deleteRecord does nothing.
    val handler = object : InformationRegisterHandler {
        override fun writeRecord(records: InformationRegisterRecordArray, replacing: Boolean, args: Array<out Any>) {
            println("  handler: writing ${records.size()} record(s), replacing=$replacing, ${args.size} argument(s)")
        }

        override fun deleteRecord(records: InformationRegisterRecordArray, replacing: Boolean, args: Array<out Any>) {}
    }
    // DailyRates starts as a daily register, so a later migration can move it to monthly.
    val host = Host(listOf(prices, rates, dailyRates(Periodicity.DAY)), handler)
    val module = Wiring(host)
    val manager = module.manager
    println("Tables created from the views: ${host.registers.keys.map { host.view(it).fields.map { f -> f.name.fullName } }}")

    println("Prices, warehouse Main:")
    val priceSet = manager.getRecordArray(host.register("Prices").recordSetType)
    // The dimension is addressed by its Russian name here and by its English name for the second
    // set.
    priceSet.index.setDimensionValue(QName.of("Склад"), "Main")
    manager.addRecord(priceSet, "Item" to "Tea", "Price" to BigDecimal("12.5"))
    manager.addRecord(priceSet, "Item" to "Coffee", "Price" to BigDecimal("20.75"))
    // With one declared write handler parameter, completeArguments keeps "example" and drops
    // "extra", so the handler is handed one argument.
    manager.writeRecords(priceSet, true, "example", "extra")
    manager.read(priceSet).forEach { println("  read back: $it") }

    val again = manager.getRecordArray(host.register("Prices").recordSetType)
    again.index.setDimensionValue(QName.of("Warehouse"), "Main")
    manager.addRecord(again, "Item" to "Tea", "Price" to BigDecimal("99"))
    try {
        manager.writeRecords(again, false)
    } catch (e: InformationRegisterNotUniqueRecordException) {
        println("  writing Tea again without replacing: ${e.message}")
    }
    // Reads with the first set's index, warehouse Main, to show what the failed write left stored.
    manager.read(priceSet).forEach { println("  still stored: $it") }

    println("Exchange rates by month, USD:")
    val rateSet = manager.getRecordArray(host.register("ExchangeRates").recordSetType)
    rateSet.index.setDimensionValue(QName.of("Currency"), "USD")
    // Months 1, 3 and 5 give three distinct first-of-month periods for USD.
    for ((month, rate) in listOf(1 to "90.1", 3 to "92.5", 5 to "88")) {
        manager.addRecord(rateSet, "Period" to LocalDateTime.of(2026, month, 1, 0, 0), "Rate" to BigDecimal(rate))
    }
    // ExchangeRates is monthly, so this write goes through the periodic writer and also takes the
    // Period lock, keyed by Currency alone.
    manager.writeRecords(rateSet)
    manager.read(rateSet).forEach { println("  read back: $it") }

    println("Daily rates migrated to monthly:")
    val daily = manager.getRecordArray(host.register("DailyRates").recordSetType)
    daily.index.setDimensionValue(QName.of("Currency"), "EUR")
    // Days 5 and 20 of February would share one period once the register is monthly.
    for ((day, rate) in listOf(5 to "99.5", 20 to "101.25")) {
        manager.addRecord(daily, "Period" to LocalDateTime.of(2026, 2, day, 0, 0), "Rate" to BigDecimal(rate))
    }
    manager.writeRecords(daily)
    val run = MigrationRun(
        host.executor, host.connection, listOf(module.fieldConverter, module.fieldMigration),
        listOf(module.controlConverter), listOf(module.controlLogProvider),
    )
    // Periodicity is declared from finest to coarsest, so DAY (ordinal 2) to MONTH (ordinal 3) is
    // a move to a coarser period.
    val refused = host.migrate(dailyRates(Periodicity.MONTH), run)
    println("  two days in one month: applied=${refused.applied}")
    refused.logRecords.forEach { println("  log ${it.level}: ${it.message}") }
    // Removing the day-20 record and writing the set again leaves one February day for the second
    // attempt.
    daily.recordList.removeAt(1)
    manager.writeRecords(daily)
    val applied = host.migrate(dailyRates(Periodicity.MONTH), run)
    println("  one day left: applied=${applied.applied}")
    // A fresh set filtered on EUR reads what the applied migration left in the register.
    val migrated = manager.getRecordArray(host.register("DailyRates").recordSetType)
    migrated.index.setDimensionValue(QName.of("Currency"), "EUR")
    manager.load(migrated)
    migrated.forEach { println("  migrated: $it") }
}
