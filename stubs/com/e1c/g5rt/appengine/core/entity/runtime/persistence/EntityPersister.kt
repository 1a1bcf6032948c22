// Stand-in for the host platform's entity persistence.
package com.e1c.g5rt.appengine.core.entity.runtime.persistence

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.ISelectListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UnionType
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.execution.ITreeSqlExecutor
import com.e1c.g5.treesql.execution.ITreeSqlRowUnsafe
import com.e1c.g5rt.appengine.core.datalayer.runtime.treesql.TreeSqlParameters
import com.e1c.g5rt.appengine.core.entity.common.Entity
import com.e1c.g5rt.appengine.core.entitylocking.runtime.LockManager
import com.e1c.g5rt.types.struct.G5Structure
import com.e1c.g5rt.types.struct.IG5StructuralType
import com.e1c.g5rt.types.struct.layout.IStructureLayoutExProvider

interface EntityPersister {
    /**
     * The stored entity with the given key, read through [view], or null when there is none;
     * [lock] locks the key first.
     */
    fun load(key: Entity, view: ITableView, lock: Boolean): Any?
}

/**
 * Reads the view's columns of the row whose key columns equal the key's field values (the view's
 * key fields pair with the key layout's fields in order) and builds the entity through the layout
 * of the key's metadata type.
 */
class EntityPersistence(
    private val executor: ITreeSqlExecutor,
    private val layoutProvider: IStructureLayoutExProvider,
    private val lockManager: LockManager,
) : EntityPersister {

    override fun load(key: Entity, view: ITableView, lock: Boolean): Any? {
        require(key is G5Structure) { "The key $key is not a structure" }
        if (lock) {
            lockManager.lock(key)
        }
        val keyFields = view.getKeyFields()
        val keyLayoutFields = key.layout.fields()
        require(keyFields.size == keyLayoutFields.size) {
            "The view ${view.getName()} has ${keyFields.size} key fields, the key has ${keyLayoutFields.size}"
        }
        val parameters = TreeSqlParameters()
        val conditions = keyFields.mapIndexed { i, field ->
            CompareExpression(
                CompareOperator.EQ,
                FieldExpression(ALIAS, field.getName()),
                ParameterExpression(parameters.add(key.getFieldValue(keyLayoutFields[i]))),
                true,
            )
        }.toMutableList<IExpression>()
        val selectList = view.getFields().filterIsInstance<ITableField>().map { field ->
            ExpressionSelectListItem(FieldExpression(ALIAS, field.getName()), field.getName())
        }
        val statement = SelectStatement(
            mutableListOf(
                UnionPart(
                    RestrictionMode.ALLOWED, false, null,
                    selectList.toMutableList<ISelectListItem?>(), null,
                    mutableListOf<IFromListItem?>(NamedFromListItem(view.getName(), ALIAS)),
                    LogicalMultiExpression.Description.create(LogicalOperator.AND, conditions),
                    ArrayList(), null, ArrayList(),
                ),
            ),
            mutableListOf<UnionType?>(UnionType.ALL),
            ArrayList(),
            null, null,
            ArrayList(),
        )
        val rows = executor.executeQuery(statement, HostParameterContainer.from(parameters.values)).use { set ->
            set.asSequence().map { (it as ITreeSqlRowUnsafe).values }.toList()
        }
        check(rows.size <= 1) { "${rows.size} rows of ${view.getName()} have the key $key" }
        val values = rows.singleOrNull() ?: return null
        val layout = layoutProvider.getLayout(key.getMetadataType() as IG5StructuralType)
        return layout.runtimeSupport().createInstance(layout, values)
    }

    private companion object {
        val ALIAS: ShortName = ShortName.unqualified("T")
    }
}
