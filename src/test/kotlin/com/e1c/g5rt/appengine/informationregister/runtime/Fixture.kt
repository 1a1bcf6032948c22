/*
 * Builds a host holding the two companion register descriptions, wires a manager over it, and
 * offers helpers that make filtered record sets, add records to them and load stored records. The
 * host passes each write to RecordingHandler, which keeps what the tests assert on. recordSet only
 * sets filter values. load also forces the filter to initialized, so calling it with no pairs
 * loads every stored record.
 */
package com.e1c.g5rt.appengine.informationregister.runtime

import com.e1c.g5rt.appengine.host.FieldDescription
import com.e1c.g5rt.appengine.host.Host
import com.e1c.g5rt.appengine.host.RegisterDescription
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity
import com.e1c.g5rt.appengine.informationregister.runtime.spi.InformationRegisterHandler
import com.e1c.g5rt.types.base.G5BlobIdType
import com.e1c.g5rt.types.base.G5NumberType
import com.e1c.g5rt.types.base.G5StringType
import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.utils.common.LangAlias
import example.Wiring
import example.addRecord
import java.time.LocalDateTime

/** Handler calls, as the host hands them to the test's handler. */
class RecordingHandler : InformationRegisterHandler {
    /**
     * Each entry pairs the set's record count at call time with the extra arguments as a list.
     * Deletes are not recorded.
     */
    val writes = ArrayList<Pair<Int, List<Any>>>()

    override fun writeRecord(records: InformationRegisterRecordArray, replacing: Boolean, args: Array<out Any>) {
        writes += records.size() to args.toList()
    }

    override fun deleteRecord(records: InformationRegisterRecordArray, replacing: Boolean, args: Array<out Any>) {}
}

/** A host with a non-periodic register (two string dimensions, a number and a blob resource) and a monthly one. */
class Fixture(language: LangAlias = LangAlias.RU) {
    val handler = RecordingHandler()
    /**
     * The language decides how messages name fields: with EN, a filter mismatch names Warehouse
     * rather than Склад.
     */
    val host = Host(listOf(goods, rates), handler, language)
    val module = Wiring(host)
    val manager = module.manager

    fun recordSet(register: String, vararg filter: Pair<String, Any>): InformationRegisterRecordArray {
        // Filter names may be in either language. Setting any dimension value marks the filter
        // initialized.
        val set = manager.getRecordArray(host.register(register).recordSetType)
        for ((name, value) in filter) {
            set.index.setDimensionValue(QName.of(name), value)
        }
        return set
    }

    /**
     * Appends a record with these field values to the set. Fields not given keep the values the
     * set's filter supplies.
     */
    fun add(set: InformationRegisterRecordArray, vararg values: Pair<String, Any>): InformationRegisterRecord =
        manager.addRecord(set, *values)

    fun load(register: String, vararg filter: Pair<String, Any>): List<InformationRegisterRecord> {
        val set = recordSet(register, *filter)
        // Without this, a call with no filter pairs would make manager.load throw
        // InformationRegisterRecordSetFilterNotInitializedException.
        set.index.setInitialized(true)
        manager.load(set)
        return set.recordList
    }

    companion object {
        /**
         * Two handler parameters: a write given "a", "b", "c" passes the handler ["a", "b"], and a
         * write given none passes two UndefinedValue entries.
         */
        val goods = RegisterDescription(
            "Товары", "Goods",
            dimensions = listOf(FieldDescription("Товар", "Item", G5StringType(10)), FieldDescription("Склад", "Warehouse", G5StringType(10))),
            resources = listOf(FieldDescription("Количество", "Quantity", G5NumberType(10, 2)), FieldDescription("Фото", "Photo", G5BlobIdType)),
            writeHandlerParameters = listOf("First", "Second"),
        )
        val rates = RegisterDescription(
            "Курсы", "Rates", Periodicity.MONTH,
            dimensions = listOf(FieldDescription("Валюта", "Currency", G5StringType(3))),
            resources = listOf(FieldDescription("Курс", "Rate", G5NumberType(10, 4))),
        )

        /**
         * month(3) gives 2026-03-01T00:00.
         */
        fun month(m: Int, year: Int = 2026): LocalDateTime = LocalDateTime.of(year, m, 1, 0, 0)
    }
}
