/*
 * Works as a DataLayerSource that answers view requests only for register record types, resolving
 * metadata against the given snapshot. getView reads the runtime metadata of the record and of the
 * record key, turns every record property into a table field, then picks the key fields out of
 * that same list by matching short names. Each short name is the unqualified English full name of
 * a property's QNames, so record and key metadata are joined through English names.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.impl.AttributeFieldData
import com.e1c.g5.datalayer.views.impl.TableFieldData
import com.e1c.g5.datalayer.views.impl.TableViewData
import com.e1c.g5rt.appengine.core.datalayer.runtime.spi.DataLayerSource
import com.e1c.g5rt.appengine.core.entity.common.StandardAttributeNames
import com.e1c.g5rt.appengine.core.entity.common.model.EntityMetadata
import com.e1c.g5rt.appengine.core.entity.common.model.EntityProperty
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.RuntimeEntityMetadata
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataResolver
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot
import com.e1c.g5rt.appengine.informationregister.common.types.RegisterType
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.utils.QNames

import javax.inject.Inject

/**
 * Gives the data layer the table view of each information register: one field per record
 * property in record layout order, the record key's properties as key fields, and the RecordKey
 * attribute standing for the key fields taken together.
 */
class InformationRegisterProcessingProviderFactory @Inject constructor(
    private val mdResolver: IRtMetadataResolver,
) : DataLayerSource {
    override fun getView(type: IG5Type, snapshot: RtMetadataSnapshot): ITableView? {
        // Returns null for any type that is not a register record type.
        if (type !is RegisterType) return null
        // Both metadata lookups below go through this one provider, so they read the same
        // snapshot.
        val provider = mdResolver.createProvider(snapshot)
        val recordMetadata = InformationRegisterQueryUtils.getRecordMetadata(provider, type)
        val keyMetadata =
            provider.getRtMetadata(RuntimeEntityMetadata.MD_KEY.createChild(type.typePack.keyType)) as EntityMetadata
        // Fields keep the order of the record metadata's properties, which becomes the column
        // order of the view.
        val fields = recordMetadata.properties().map { tableField(it) }
        // The single call on the next lines throws if a key property has no record field with the
        // same English short name, or if two record fields share one.
        val keyNames = keyMetadata.properties().map { it.qNames }
        // Key fields follow the record key's order, which is the order of the unique key.
        val keyFields = keyNames.map { names -> fields.single { it.getName() == shortName(names) } }
        // The RecordKey attribute is typed with the register's key type and appended after all
        // table fields, so it is the view's last field and is not among the key fields.
        val recordKey = AttributeFieldData(
            shortName(StandardAttributeNames.RECORD_KEY_ATTRIBUTE_NAME),
            StandardAttributeNames.RECORD_KEY_ATTRIBUTE_NAME,
            type.typePack.keyType,
        )
        val registerName = type.typePack.registerName
        // The view's QNames carry the register name in both positions, so a register named Prices
        // gets Prices twice.
        return TableViewData(
            type.typePack.entityViewName,
            QNames.of(registerName, registerName),
            fields + listOf<IField>(recordKey),
            keyFields,
        )
    }

    /**
     * Only the short name is reduced to English; the field keeps the property's full QNames and
     * type.
     */
    private fun tableField(property: EntityProperty): ITableField =
        TableFieldData(shortName(property.qNames), property.qNames, property.type)

    /**
     * A property named Склад/Warehouse becomes the short name Warehouse.
     */
    private fun shortName(names: QNames): ShortName = ShortName.unqualified(names.en().fullName)
}
