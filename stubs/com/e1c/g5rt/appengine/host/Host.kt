// Stand-in for the host program: builds registers described in code and the services that the
// module's objects are given, on an in-memory H2 database.
package com.e1c.g5rt.appengine.host

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.datalayer.views.impl.ViewRegistry
import com.e1c.g5.treesql.execution.H2TreeSqlExecutor
import com.e1c.g5rt.appengine.binary.runtime.BinaryDataManager
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlManager
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessDescriptorsManager
import com.e1c.g5rt.appengine.core.appliedcontexts.runtime.AppliedContextManager
import com.e1c.g5rt.appengine.core.datalayer.runtime.spi.DataLayerSource
import com.e1c.g5rt.appengine.core.entity.common.KEY_HASH_ATTRIBUTE_NAME
import com.e1c.g5rt.appengine.core.entity.common.StandardAttributeNames
import com.e1c.g5rt.appengine.core.entity.common.model.EntityMetadata
import com.e1c.g5rt.appengine.core.entity.common.model.EntityProperty
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.ICustomHandlersMetadata
import com.e1c.g5rt.appengine.core.entity.common.rtmetadata.RuntimeEntityMetadata
import com.e1c.g5rt.appengine.core.entity.runtime.EntityConverter
import com.e1c.g5rt.appengine.core.entity.runtime.persistence.EntityPersistence
import com.e1c.g5rt.appengine.core.entitylocking.runtime.EntityLockManager
import com.e1c.g5rt.appengine.core.entitylocking.runtime.ValueComparator
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataResolver
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataKey
import com.e1c.g5rt.appengine.core.rtmetadata.api.RtMetadataSnapshot
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeComponentProvider
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeEnvironment
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeManager
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeServices
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager
import com.e1c.g5rt.appengine.informationregister.common.InformationRegisterCommon
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata
import com.e1c.g5rt.appengine.informationregister.common.rtmetadata.InformationRegisterPeriodMetadata.Periodicity
import com.e1c.g5rt.appengine.informationregister.common.types.InformationRegisterTypePack
import com.e1c.g5rt.appengine.informationregister.runtime.spi.InformationRegisterHandler
import com.e1c.g5rt.datalayer.migration.MigrationResult
import com.e1c.g5rt.datalayer.migration.MigrationRun
import com.e1c.g5rt.datalayer.migration.MigrationSide
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.base.G5BlobIdType
import com.e1c.g5rt.types.base.G5DateTimeType
import com.e1c.g5rt.types.base.G5StringType
import com.e1c.g5rt.types.struct.IG5StructuralType
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx
import com.e1c.g5rt.types.struct.layout.IStructureLayoutExProvider
import com.e1c.g5rt.types.struct.layout.StructureLayout
import com.e1c.g5rt.types.utils.QNames
import com.e1c.g5rt.utils.common.LangAlias
import java.sql.DriverManager
import java.util.concurrent.atomic.AtomicInteger

/** A register's types, metadata entries and layouts as the host builds them from its description. */
class HostRegister(val description: RegisterDescription, host: Host) {
    val typePack = InformationRegisterTypePack(
        description.names.enName(),
        LongName.unqualified(description.names.enName()),
        "InformationRegister." + description.names.enName(),
    )
    private val periodic = description.periodicity != Periodicity.NON_PERIODIC
    private val period = if (periodic) listOf(StandardAttributeNames.PERIOD_FIELD_NAME to G5DateTimeType) else emptyList()
    private val dimensions = description.dimensions.map { it.names to it.type }
    private val keyFields = period + dimensions
    private val recordFields = keyFields + description.resources.map { it.names to it.type } +
        (if (periodic) listOf(StandardAttributeNames.PERIOD_END_ATTRIBUTE_NAME to G5DateTimeType) else emptyList()) +
        (if (description.resources.any { it.type == G5BlobIdType }) listOf(KEY_HASH_ATTRIBUTE_NAME to G5StringType(64)) else emptyList())

    val layouts: Map<IG5StructuralType, IStructureLayoutEx> = mapOf(
        typePack.recordType to host.layout(typePack.recordType, recordFields),
        typePack.keyType to host.layout(typePack.keyType, keyFields),
        typePack.periodType to host.layout(typePack.periodType, dimensions),
    )

    val metadata: Map<RtMetadataKey, Any> = mapOf(
        RuntimeEntityMetadata.MD_KEY.createChild(typePack.recordType) to EntityMetadata(recordFields.map { property(it) }),
        RuntimeEntityMetadata.MD_KEY.createChild(typePack.keyType) to EntityMetadata(keyFields.map { property(it) }),
        ICustomHandlersMetadata.MD_KEY.createChild(typePack.recordSetType) to ICustomHandlersMetadata(
            mapOf(InformationRegisterCommon.Handlers.WRITE.getName() to description.writeHandlerParameters),
        ),
    )

    private fun property(field: Pair<QNames, IG5Type>): EntityProperty =
        if (field.first == StandardAttributeNames.PERIOD_FIELD_NAME) {
            InformationRegisterPeriodMetadata(field.first, field.second, description.periodicity)
        } else {
            EntityProperty(field.first, field.second)
        }
}

/**
 * The host's side: registers, metadata snapshot, layouts, the H2 connection and the services. The
 * module's runtime component providers and data-layer sources are handed in, as its
 * PersistenceModule binds them.
 */
class Host(
    descriptions: List<RegisterDescription>,
    val handler: InformationRegisterHandler,
    language: LangAlias = LangAlias.RU,
) {
    private val componentProviders = ArrayList<RuntimeComponentProvider>()
    private val dataLayerSources = ArrayList<DataLayerSource>()
    val registers = LinkedHashMap<String, HostRegister>()
    private val metadata = HashMap<RtMetadataKey, Any>()
    private val layouts = HashMap<IG5StructuralType, IStructureLayoutEx>()

    val snapshot = RtMetadataSnapshot(metadata)
    val metadataResolver = IRtMetadataResolver { snapshot -> IRtMetadataProvider { snapshot.get(it) } }
    val metadataProvider: IRtMetadataProvider = metadataResolver.createProvider(snapshot)
    val layoutProvider = object : IStructureLayoutExProvider {
        override fun getLayout(type: IG5StructuralType): IStructureLayoutEx =
            layouts[type] ?: throw IllegalArgumentException("No layout of $type")
    }
    val runtimeManager = RuntimeManager { layoutProvider }
    val request = object : RuntimeEnvironment {
        override val langAlias: LangAlias = language
    }

    val connection = DriverManager.getConnection("jdbc:h2:mem:host${counter.incrementAndGet()};MODE=PostgreSQL;DB_CLOSE_DELAY=-1")
    val viewRegistry = ViewRegistry(connection)
    val executor = H2TreeSqlExecutor(connection, viewRegistry, layoutProvider)
    val valueComparator = ValueComparator()
    val entityConverter = EntityConverter()
    val presentationService = RuntimeServices()
    val transactionManager = TransactionManager(connection)
    val lockManager = EntityLockManager(transactionManager, valueComparator)
    val accessControlManager = AccessControlManager()
    val accessDescriptorsManager = AccessDescriptorsManager()
    val appliedContextManager = AppliedContextManager()
    val persistence = EntityPersistence(executor, layoutProvider, lockManager)
    val binaryDataManager = BinaryDataManager(executor, transactionManager)

    init {
        for (description in descriptions) {
            val register = HostRegister(description, this)
            registers[description.names.enName()] = register
            metadata.putAll(register.metadata)
            layouts.putAll(register.layouts)
        }
    }

    fun register(name: String): InformationRegisterTypePack = registers.getValue(name).typePack

    fun addRuntimeComponentProvider(provider: RuntimeComponentProvider) {
        componentProviders += provider
    }

    /** Creates the table of each register whose view the source gives. */
    fun addDataLayerSource(source: DataLayerSource) {
        dataLayerSources += source
        for (register in registers.values) {
            source.getView(register.typePack.recordType, snapshot)?.let { viewRegistry.register(it) }
        }
    }

    /**
     * Migrates a register's table to a new description of the register through the migration run;
     * once applied, the register is served under its new description.
     */
    fun migrate(description: RegisterDescription, run: MigrationRun): MigrationResult {
        val old = registers.getValue(description.names.enName())
        val new = HostRegister(description, this)
        metadata.putAll(new.metadata)
        val newView = dataLayerSources.firstNotNullOf { it.getView(new.typePack.recordType, snapshot) }
        val result = run.run(migrationSide(old, view(old.description.names.enName())), migrationSide(new, newView))
        if (result.applied) {
            registers[description.names.enName()] = new
            layouts.putAll(new.layouts)
            viewRegistry.replace(newView)
        }
        return result
    }

    private fun migrationSide(register: HostRegister, view: ITableView) = MigrationSide(
        view,
        mapOf("periodicity" to register.description.periodicity, "informationRegister" to register.typePack.registerName),
    )

    fun view(name: String): ITableView = viewRegistry.getView(register(name).entityViewName) as ITableView

    internal fun layout(type: IG5StructuralType, fields: List<Pair<QNames, IG5Type>>): IStructureLayoutEx =
        StructureLayout(type, fields) {
            componentProviders.firstNotNullOfOrNull { provider -> provider.createRuntimeSupport(type, snapshot) }
                ?: throw IllegalStateException("No runtime support for $type")
        }

    companion object {
        private val counter = AtomicInteger()
    }
}
