package com.e1c.g5rt.appengine.informationregister.runtime.migration

import com._1c.dmf.model.ControlStaticInfo
import com.e1c.g5.treesql.g5rt.text.getG5Literal
import com.e1c.g5rt.appengine.core.commons.di.DiComponent
import com.e1c.g5rt.appengine.core.datalayer.runtime.spi.ControlLogProvider
import com.e1c.g5rt.appengine.core.runtime.api.UpdateLogRecord
import com.e1c.g5rt.appengine.informationregister.runtime.internal.IMessageList
import com.e1c.g5rt.utils.common.LangAlias

/** Creates update log records for the results of the record uniqueness control. */
@DiComponent
object RecordUniquenessControlChecker : ControlLogProvider {

    override fun createLogRecords(
        controlStaticInfo: ControlStaticInfo,
        controlResults: Collection<List<*>>,
    ): List<UpdateLogRecord> {
        // Only the record uniqueness control is handled here; any other control code yields an
        // empty list, so this provider logs nothing for it.
        if (controlStaticInfo.code != RecordUniquenessControlConverter.CONTROL_NAME) {
            return emptyList()
        }
        // Parameters 0 and 1 must be strings holding the register name and its key field names; any
        // other type fails the cast.
        val registerName = controlStaticInfo.getParameters()[0] as String
        val keyFieldNames = controlStaticInfo.getParameters()[1] as String

        // Each result row becomes one comma-separated line of G5 literals, and rows are joined
        // with a newline and two tabs. An empty collection still gives one record, with empty
        // result text.
        val formattedResults = controlResults.joinToString("\n\t\t") { row ->
            row.joinToString { value -> value.getG5Literal(LangAlias.DEFAULT) }
        }

        return listOf(
            UpdateLogRecord(
                UpdateLogRecord.Level.ERROR,
                IMessageList.getMessageList().not_unique_information_register_record(registerName, keyFieldNames, formattedResults),
            ),
        )
    }
}
