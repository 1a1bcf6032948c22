// Stand-in for the host platform's registry of blob references.
package com.e1c.g5rt.appengine.binary.runtime

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.ISelectListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.execution.ITreeSqlExecutor
import com.e1c.g5rt.appengine.core.entity.common.StringEntityId
import com.e1c.g5rt.appengine.core.entity.common.model.EntityProperty
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager
import com.e1c.g5rt.blobstorage.api.BlobId

interface BlobRefRepository {
    /** A blob referenced from a property of an entity. */
    data class BlobRef(val blobId: BlobId, val property: EntityProperty)

    data class EntityBlobRefs(val entityId: StringEntityId, val refs: List<BlobRef>)

    fun addBlobRefs(blobRefs: List<EntityBlobRefs>)

    /**
     * Removes the references of every entity whose id [entityIdExpression] yields for the rows of
     * [fromListItem] that [where] selects.
     */
    fun removeBlobRefs(
        parameters: HostParameterContainer,
        fromListItem: IFromListItem,
        where: IExpression?,
        entityIdExpression: IExpression,
    )

    /** The references registered for the entity id (a StringEntityId's value). */
    fun getBlobRefs(entityId: String): Set<BlobRef>
}

/**
 * Keeps the references in memory by entity id. Changes made inside a transaction are undone if
 * the transaction is rolled back.
 */
class BinaryDataManager(
    private val executor: ITreeSqlExecutor,
    private val transactionManager: TransactionManager,
) : BlobRefRepository {
    private val refsByEntity = HashMap<String, MutableSet<BlobRefRepository.BlobRef>>()

    override fun addBlobRefs(blobRefs: List<BlobRefRepository.EntityBlobRefs>) {
        for (entityRefs in blobRefs) {
            val id = entityRefs.entityId.value
            val added = entityRefs.refs.filter { refsByEntity.getOrPut(id) { LinkedHashSet() }.add(it) }
            transactionManager.registerUndo {
                refsByEntity[id]?.let { refs ->
                    refs.removeAll(added.toSet())
                    if (refs.isEmpty()) refsByEntity.remove(id)
                }
            }
        }
    }

    override fun removeBlobRefs(
        parameters: HostParameterContainer,
        fromListItem: IFromListItem,
        where: IExpression?,
        entityIdExpression: IExpression,
    ) {
        val statement = SelectStatement(
            mutableListOf(
                UnionPart(
                    RestrictionMode.ALLOWED, false, null,
                    mutableListOf<ISelectListItem?>(ExpressionSelectListItem(entityIdExpression, ENTITY_ID)), null,
                    mutableListOf<IFromListItem?>(fromListItem),
                    where, ArrayList(), null, ArrayList(),
                ),
            ),
            mutableListOf<UnionType?>(UnionType.ALL),
            ArrayList(),
            null, null,
            ArrayList(),
        )
        val ids = executor.executeQuery(statement, parameters).use { set ->
            set.asSequence().map { it.get(0) as String }.toSet()
        }
        for (id in ids) {
            val removed = refsByEntity.remove(id) ?: continue
            transactionManager.registerUndo { refsByEntity.getOrPut(id) { LinkedHashSet() }.addAll(removed) }
        }
    }

    override fun getBlobRefs(entityId: String): Set<BlobRefRepository.BlobRef> =
        refsByEntity[entityId]?.toSet() ?: emptySet()

    private companion object {
        val ENTITY_ID: ShortName = ShortName.unqualified("EntityId")
    }
}

/** The blob ids a stored value references; the empty id references nothing. */
fun extractBlobIds(value: Any?): Set<BlobId> =
    if (value is BlobId && value != BlobId.EMPTY) setOf(value) else emptySet()
