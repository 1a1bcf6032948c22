// Stand-in for the host platform's migration run: compares two descriptions of one table, runs the controls and migrates the rows.
package com.e1c.g5rt.datalayer.migration

import com._1c.dmf.model.ControlStaticInfo
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.RestrictionMode
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.dsl.HostParameterContainer
import com.e1c.g5.treesql.execution.H2Values
import com.e1c.g5.treesql.execution.ITreeSqlExecutor
import com.e1c.g5.treesql.execution.ValueKind
import com.e1c.g5rt.appengine.core.datalayer.runtime.spi.ControlLogProvider
import com.e1c.g5rt.appengine.core.runtime.api.UpdateLogRecord
import com.e1c.g5rt.datalayer.migration.comparison.converters.IControlG5Converter
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFieldConverter
import com.e1c.g5rt.datalayer.migration.comparison.model.ControlG5
import com.e1c.g5rt.datalayer.migration.comparison.model.MigrationG5
import com.e1c.g5rt.types.base.UndefinedG5Type
import java.math.BigDecimal
import java.sql.Connection
import java.time.LocalDateTime

/** A description of a register: its table view and its named parameters ("periodicity", "informationRegister"). */
class MigrationSide(val view: ITableView, val parameters: Map<String, Any?>)

/** Rows a control found, with the control's description. */
class ControlOutcome(val staticInfo: ControlStaticInfo, val isCritical: Boolean, val rows: List<List<Any>>)

class MigrationResult(
    val logRecords: List<UpdateLogRecord>,
    val applied: Boolean,
    val controls: List<ControlOutcome>,
) {
    /** Rows of every control that found some, by control code. */
    val controlRows: Map<String, List<List<Any>>>
        get() = controls.filter { it.rows.isNotEmpty() }.associate { it.staticInfo.code to it.rows }

    override fun toString(): String = "MigrationResult(applied=$applied, controlRows=$controlRows, logRecords=$logRecords)"
}

/**
 * Migrates one table from its old description to its new one (both name the same table). Each new column
 * takes the old column of the same name (or its type's default value), passed through every field converter
 * whose condition holds. The controls whose condition holds run on the old rows; their rows go to the log
 * providers, and a critical control with rows stops the migration.
 */
class MigrationRun(
    private val executor: ITreeSqlExecutor,
    private val connection: Connection,
    fieldConverters: Collection<IFieldConverter>,
    controlConverters: Collection<IControlG5Converter>,
    logProviders: Collection<ControlLogProvider>,
) {
    private val fieldConverters = fieldConverters.distinct().sortedBy { it.priority }
    private val controlConverters = controlConverters.distinct()
    private val logProviders = logProviders.distinct()

    fun run(old: MigrationSide, new: MigrationSide): MigrationResult {
        require(old.view.name == new.view.name) { "Both descriptions must name one table: ${old.view.name} vs ${new.view.name}" }
        val context = MigrationContext(old, new)
        val rowSource = NamedFromListItem(old.view.name, SOURCE_ALIAS)
        val oldColumns = MigrationContext.columns(old.view).associateBy { it.name }
        val expressions = LinkedHashMap<ShortName, IExpression>()
        for ((name, holder) in context.newFieldHolders) {
            var expression: IExpression = oldColumns[name]?.let { FieldExpression(SOURCE_ALIAS, it.name) }
                ?: defaultValue(holder.field as ITableField)
            for (converter in fieldConverters) {
                if (converter.convertCondition.test(context, holder)) {
                    expression = converter.getConvertExpression(context, expression, holder)
                }
            }
            expressions[name] = expression
        }
        val migration = MigrationG5(old.view, rowSource, expressions)
        context.setMigration(new.view, migration)

        val outcomes = ArrayList<ControlOutcome>()
        val records = ArrayList<UpdateLogRecord>()
        for (converter in controlConverters) {
            if (!converter.convertCondition.test(context, context.newViewHolder)) continue
            val control = converter.createControl(context, context.newViewHolder)
            check(control is ControlG5) { "Only data-layer controls can run: $control" }
            val rows = query(control.statement)
            outcomes += ControlOutcome(control.staticInfo, control.isCritical, rows)
            if (rows.isNotEmpty()) {
                logProviders.forEach { records += it.createLogRecords(control.staticInfo, rows) }
            }
        }
        val stopped = outcomes.any { it.isCritical && it.rows.isNotEmpty() }
        if (!stopped) {
            apply(old.view, new.view, migration)
        }
        return MigrationResult(records, !stopped, outcomes)
    }

    private fun query(statement: SelectStatement): List<List<Any>> =
        executor.executeQuery(statement, HostParameterContainer.from(emptyMap())).use { rows ->
            rows.map { row -> List(row.size) { row.get(it) } }
        }

    /** Fills a new table through the migration's expressions, then puts it in the old table's place. */
    private fun apply(oldView: ITableView, newView: ITableView, migration: MigrationG5) {
        val columns = MigrationContext.columns(newView)
        val select = SelectStatement(
            listOf(
                UnionPart(
                    RestrictionMode.ALLOWED, false, null,
                    columns.map { ExpressionSelectListItem(migration.getAttributeExpression(it)!!, null) },
                    null, listOf(migration.rowSource), null, emptyList(), null, emptyList()
                )
            ),
            listOf(null), emptyList(), null, null, emptyList()
        )
        val rows = query(select)
        val table = H2Values.quote(oldView.name.fullName)
        val workTable = H2Values.quote(oldView.name.fullName + WORK_SUFFIX)
        execute("CREATE TABLE $workTable ${H2Values.tableDefinition(newView)}")
        try {
            if (rows.isNotEmpty()) {
                val names = columns.joinToString(", ") { H2Values.quote(it.name.fullName) }
                val marks = columns.joinToString(", ") { "?" }
                connection.prepareStatement("INSERT INTO $workTable ($names) VALUES ($marks)").use { ps ->
                    for (row in rows) {
                        row.forEachIndexed { i, value -> H2Values.bind(ps, i + 1, value) }
                        ps.addBatch()
                    }
                    ps.executeBatch()
                }
            }
        } catch (e: Exception) {
            execute("DROP TABLE $workTable")
            throw e
        }
        execute("DROP TABLE $table")
        execute("ALTER TABLE $workTable RENAME TO $table")
    }

    private fun execute(sql: String) {
        connection.createStatement().use { it.execute(sql) }
    }

    /** The value a new column gets for the old rows. */
    private fun defaultValue(field: ITableField): IExpression = ConstantExpression.host(
        when (H2Values.kindOf(field.typeDomain)) {
            ValueKind.STRING -> ""
            ValueKind.NUMBER -> BigDecimal.ZERO
            ValueKind.BOOLEAN -> false
            ValueKind.DATETIME -> LocalDateTime.of(1, 1, 1, 0, 0)
            ValueKind.BLOB_ID, ValueKind.ANY -> UndefinedG5Type.UndefinedValue
        }
    )

    private companion object {
        val SOURCE_ALIAS: ShortName = ShortName.unqualified("Old")
        const val WORK_SUFFIX = "#migration"
    }
}
