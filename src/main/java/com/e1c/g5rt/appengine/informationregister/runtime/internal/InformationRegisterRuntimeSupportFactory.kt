/*
 * Gives runtime support for information register structural types, turning a layout and field
 * values into the matching G5Structure. createRuntimeSupport picks a support by type and binds the
 * metadata and layout providers to the given snapshot. Each support's createInstance first checks
 * the layout's type with require, then gathers the metadata and sub-layouts the structure needs.
 * The layout resolver is wrapped in Lazy, so it is obtained only when a register record type is
 * requested.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5rt.appengine.core.entity.runtime.DigestComputer
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataResolver
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot
import com.e1c.g5rt.appengine.core.runtime.api.LayoutResolver
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeSupportResolver.RuntimeComponentProvider
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity
import com.e1c.g5rt.appengine.informationregister.common.types.PlainStructure
import com.e1c.g5rt.appengine.informationregister.common.types.PlainType
import com.e1c.g5rt.appengine.informationregister.common.types.RegisterKeyType
import com.e1c.g5rt.appengine.informationregister.common.types.RegisterType
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecord
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterRecordKey
import com.e1c.g5rt.appengine.informationregister.runtime.internal.InformationRegisterQueryUtils.getRecordMetadata
import com.e1c.g5rt.appengine.informationregister.runtime.internal.InformationRegisterQueryUtils.resolvePeriodicity
import com.e1c.g5rt.types.struct.G5Structure
import com.e1c.g5rt.types.struct.IG5StructuralType
import com.e1c.g5rt.types.struct.layout.IStructuralTypeRuntimeSupport
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx
import com.e1c.g5rt.types.struct.layout.IStructureLayoutExProvider

import dagger.Lazy

import javax.inject.Inject

/**
 * Supplies runtime support for the record key, record and plain types of information registers.
 * Any other structural type gets null.
 */
class InformationRegisterRuntimeSupportFactory @Inject constructor(
    private val mdResolver: IRtMetadataResolver,
    private val layoutResolver: Lazy<LayoutResolver>,
    private val digestComputer: DigestComputer
) : RuntimeComponentProvider {
    override fun createRuntimeSupport(
        type: IG5StructuralType,
        mdSnapshot: RtMetadataSnapshot
    ): IStructuralTypeRuntimeSupport? {
        // New providers are made from mdSnapshot on each call, so each support reads the metadata
        // of the snapshot it was created for.
        return when (type) {
            is RegisterKeyType -> RecordKeyRuntimeSupport(mdResolver.createProvider(mdSnapshot), digestComputer)
            is RegisterType -> RecordRuntimeSupport(
                mdResolver.createProvider(mdSnapshot),
                layoutResolver.get().createProvider(mdSnapshot),
                digestComputer
            )

            is PlainType -> PlainRuntimeSupport()
            else -> null
        }
    }

    /**
     * Builds record keys; it needs metadata but no extra layouts.
     */
    private class RecordKeyRuntimeSupport(
        private val mdProvider: IRtMetadataProvider,
        private val digestComputer: DigestComputer
    ) : IStructuralTypeRuntimeSupport {
        override fun createInstance(layout: IStructureLayoutEx, fieldValues: Array<Any>): G5Structure {
            val type = layout.type()
            // require throws IllegalArgumentException on a mismatched layout, and it also
            // smart-casts type so that registerTypes() can be called.
            require(type is RegisterKeyType)
            // A record key uses the metadata of the register's record type.
            val recordMetadata = getRecordMetadata(mdProvider, type.registerTypes().recordType())
            return InformationRegisterRecordKey(layout, fieldValues, recordMetadata, digestComputer)
        }
    }

    /**
     * Builds full records, which also need the record key layout and, for periodic registers, the
     * period layout.
     */
    private class RecordRuntimeSupport(
        private val mdProvider: IRtMetadataProvider,
        private val structureLayoutProvider: IStructureLayoutExProvider,
        private val digestComputer: DigestComputer
    ) : IStructuralTypeRuntimeSupport {
        override fun createInstance(layout: IStructureLayoutEx, fieldValues: Array<Any>): G5Structure {
            val type = layout.type()
            require(type is RegisterType)
            // The record type itself is the metadata key here, while a record key uses its
            // register's record type.
            val recordMetadata = getRecordMetadata(mdProvider, type)
            val recordKeyLayout = structureLayoutProvider.getLayout(type.registerTypes().recordKeyType())
            // A register whose metadata has no period property resolves to NON_PERIODIC and gets a
            // null period layout, so the period type's layout is fetched only for periodic
            // registers.
            val perLayout = if (resolvePeriodicity(recordMetadata) == Periodicity.NON_PERIODIC)
                null
            else
                structureLayoutProvider.getLayout(type.registerTypes().periodType())
            return InformationRegisterRecord(layout, recordKeyLayout, perLayout, fieldValues, recordMetadata, digestComputer)
        }
    }

    /**
     * Plain structures need no metadata or digest, only the layout and the values.
     */
    private inner class PlainRuntimeSupport : IStructuralTypeRuntimeSupport {
        override fun createInstance(layout: IStructureLayoutEx, fieldValues: Array<Any>): G5Structure {
            require(layout.type() is PlainType)
            return PlainStructure(layout, fieldValues)
        }
    }
}
