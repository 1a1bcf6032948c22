package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.parameters.IHostParameterContainer
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecordKey
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx

/**
 * Builds a host parameter container for queries based on record keys.
 *
 * @property dimensionFields collection of dimension fields to include.
 * @property writer parent writer owning the record set.
 */
class RecordKeyParameterBuilder(
    private val dimensionFields: Sequence<IndexedValue<IStructureLayoutEx.Field>>,
    private val writer: PeriodicInformationRegisterRecordSetWriter
) : (InformationRegisterRecordKey) -> IHostParameterContainer {
    /**
     * Builds the parameter container using the provided record key.
     *
     * @param recordKey record key instance.
     * @return host parameter container containing dimension values.
     */
    override fun invoke(recordKey: InformationRegisterRecordKey): IHostParameterContainer {
        // Parameter names are built from the same layout index as in InsertValueMapper, so each
        // value binds to its field's placeholder. For example, index 2 binds to parameterName(2).
        val params = dimensionFields.associate { (index, _) ->
            val parameterName = InformationRegisterQueryUtils.parameterName(index)
            // The index selects the field from keyLayout, so dimensionFields must carry positions
            // from that full layout, not positions after filtering.
            val keyField = writer.keyLayout.fields()[index]
            val value = recordKey.getFieldValue(keyField)
            parameterName to value
        }
        return HostParameterContainer.from(params)
    }
}
