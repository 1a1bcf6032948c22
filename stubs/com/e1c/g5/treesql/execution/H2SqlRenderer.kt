// Stand-in for the host platform's query compiler: renders query trees to H2 SQL with bound parameters.
package com.e1c.g5.treesql.execution

import com.e1c.g5.datalayer.misc.LongName
import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.datalayer.views.ITableField
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.IExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalOperator
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.ExpressionInsertValue
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.IDmlStatement
import com.e1c.g5.treesql.ast.statements.IFromListItem
import com.e1c.g5.treesql.ast.statements.ISelectListItem
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.JoinType
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SetExpressionsFieldValue
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePeriodStartFunctionExpression
import com.e1c.g5.treesql.parameters.IHostParameterContainer
import com.e1c.g5rt.types.struct.G5Structure
import com.e1c.g5rt.types.struct.IG5StructuralType
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx
import com.e1c.g5rt.types.struct.layout.IStructureLayoutExProvider
import java.math.BigDecimal
import java.sql.ResultSet

// SQL text with the values of its '?' placeholders, in order.
internal class Frag(val text: String, val binds: List<Any?> = emptyList()) {
    operator fun plus(other: Frag) = Frag(text + other.text, binds + other.binds)
    operator fun plus(other: String) = Frag(text + other, binds)
}

internal fun List<Frag>.joinFrags(separator: String, prefix: String = "", postfix: String = ""): Frag =
    Frag(joinToString(separator, prefix, postfix) { it.text }, flatMap { it.binds })

// A table a statement can name: a registered view or a temporary table of the scope.
internal class Source(val sqlName: String, val fields: List<IField>, val keyFields: List<ITableField>) {
    fun field(name: ShortName): IField? = fields.firstOrNull { it.name == name }
}

// Reads one select item from the columns starting at the given index.
internal class ColumnReader(val width: Int, val read: (ResultSet, Int) -> Any)

internal class RenderedQuery(val sql: Frag, val readers: List<ColumnReader>)

internal class H2SqlRenderer(
    private val sources: (LongName) -> Source,
    private val layoutProvider: IStructureLayoutExProvider,
    private val parameters: IHostParameterContainer,
) {
    // The key fields taken together: one column per key layout field, in layout order.
    private class Composite(val layout: IStructureLayoutEx, val fields: List<IStructureLayoutEx.Field>, val kinds: List<ValueKind>)

    private class Rendered(
        val columns: List<Frag>,
        val kind: ValueKind,
        val composite: Composite? = null,
        val hostValue: Any? = null,
        val isHostValue: Boolean = false,
    ) {
        val scalar: Frag
            get() {
                check(composite == null) { "A composite attribute can't be used here" }
                return columns.single()
            }
    }

    private class Resolved(val qualifier: String, val source: Source, val field: IField)

    private val aliases = LinkedHashMap<ShortName, Source>()

    // The table of an UPDATE or DELETE named without alias, with the qualifier its columns take.
    private var target: Pair<String, Source>? = null

    fun select(statement: SelectStatement): RenderedQuery {
        // FOR UPDATE can be set on the statement tree, but this stub throws instead of rendering a
        // locking clause.
        require(statement.forUpdate.isEmpty()) { "FOR UPDATE is not supported" }
        // Only one union part is rendered. SelectStatement can hold several, but single() throws
        // IllegalArgumentException when there is more than one, and unionTypes are never read.
        val (sql, readers) = part(statement.unionParts.single(), statement)
        var result = sql
        statement.limit?.let { result = result + " LIMIT " + expression(it).scalar }
        statement.offset?.let { result = result + " OFFSET " + expression(it).scalar }
        return RenderedQuery(result, readers)
    }

    private fun part(part: UnionPart, ordered: SelectStatement): Pair<Frag, List<ColumnReader>> {
        // SELECT INTO a temporary table and a part-level FOR UPDATE both throw here, although
        // UnionPart carries both fields.
        require(part.intoTempTable == null && part.forUpdate.isEmpty()) { "SELECT INTO and FOR UPDATE are not supported" }
        val from = part.fromList.filterNotNull().map { fromItem(it) }
        val items = part.selectList.filterNotNull().map { selectItem(it) }
        require(items.isNotEmpty()) { "Empty select list" }
        var sql = Frag(if (part.distinct) "SELECT DISTINCT " else "SELECT ") + items.map { it.first }.joinFrags(", ")
        if (from.isNotEmpty()) sql = sql + " FROM " + from.joinFrags(", ")
        part.where?.let { sql = sql + " WHERE " + expression(it).scalar }
        if (part.groupBy.isNotEmpty()) {
            sql = sql + " GROUP BY " + part.groupBy.flatMap { expression(it).columns }.joinFrags(", ")
        }
        part.having?.let { sql = sql + " HAVING " + expression(it).scalar }
        if (ordered.orderBy.isNotEmpty()) {
            sql = sql + " ORDER BY " + ordered.orderBy.flatMap { item ->
                expression(item.expression).columns.map { it + " ${item.direction.name}" }
            }.joinFrags(", ")
        }
        part.limit?.let { sql = sql + " LIMIT " + expression(it).scalar }
        return sql to items.map { it.second }
    }

    private fun selectItem(item: ISelectListItem): Pair<Frag, ColumnReader> {
        // Only expression items are rendered; any other ISelectListItem throws.
        require(item is ExpressionSelectListItem) { "Unsupported select item ${item.javaClass.name}" }
        val rendered = expression(item.expression)
        val composite = rendered.composite
        if (composite != null) {
            val reader = ColumnReader(composite.fields.size) { rs, first ->
                val values = Array(composite.fields.size) { i -> H2Values.read(rs, first + i, composite.kinds[i]) }
                composite.layout.runtimeSupport().createInstance(composite.layout, values)
            }
            return rendered.columns.joinFrags(", ") to reader
        }
        var column = rendered.scalar
        // A bare placeholder in the select list needs a type.
        if (rendered.isHostValue && rendered.kind.castType != null) {
            column = Frag("CAST(") + column + " AS ${rendered.kind.castType})"
        }
        item.alias?.let { column = column + " AS " + H2Values.quote(it.fullName) }
        val kind = rendered.kind
        return column to ColumnReader(1) { rs, first -> H2Values.read(rs, first, kind) }
    }

    private fun fromItem(item: IFromListItem): Frag = when (item) {
        is NamedFromListItem -> {
            val source = sources(item.name)
            val alias = item.alias ?: ShortName.unqualified(item.name.fullName)
            require(aliases.put(alias, source) == null) { "Alias ${alias.fullName} is used twice" }
            Frag(source.sqlName + " " + H2Values.quote(alias.fullName))
        }

        is JoinFromListItem -> {
            val left = fromItem(item.left)
            val right = fromItem(item.right)
            val rightSql = if (item.right is JoinFromListItem) Frag("(") + right + ")" else right
            left + " ${item.joinType.sql} " + rightSql + " ON " + expression(item.condition).scalar
        }

        else -> throw UnsupportedOperationException("Unsupported FROM item ${item.javaClass.name}")
    }

    // Inner joins flattened into their tables and conditions.
    private fun flatten(items: List<IFromListItem>, tables: MutableList<NamedFromListItem>, conditions: MutableList<IExpression>) {
        for (item in items) {
            when (item) {
                is NamedFromListItem -> tables += item
                is JoinFromListItem -> {
                    // UPDATE and DELETE accept only inner joins here, flattened into extra FROM
                    // tables and WHERE conditions; any other JoinType throws.
                    require(item.joinType == JoinType.INNER) { "Only inner joins are supported in UPDATE and DELETE" }
                    flatten(listOf(item.left, item.right), tables, conditions)
                    conditions += item.condition
                }

                else -> throw UnsupportedOperationException("Unsupported FROM item ${item.javaClass.name}")
            }
        }
    }

    /**
     * Only INSERT ... VALUES, UPDATE and DELETE are rendered; any other IDmlStatement throws
     * UnsupportedOperationException.
     */
    fun dml(statement: IDmlStatement): Frag = when (statement) {
        is InsertValuesStatement -> insert(statement)
        is UpdateStatement -> update(statement)
        is DeleteStatement -> delete(statement)
        else -> throw UnsupportedOperationException("Unsupported statement ${statement.javaClass.name}")
    }

    private fun insert(statement: InsertValuesStatement): Frag {
        val source = sources(statement.tableName)
        for (field in statement.fields) {
            require(source.field(field) is ITableField) { "No column ${field.fullName} in ${statement.tableName.fullName}" }
        }
        // An expression stands for itself as an insert value.
        val values = statement.values.map { value ->
            expression(if (value is ExpressionInsertValue) value.expression else value as IExpression).scalar
        }
        return Frag("INSERT INTO ${source.sqlName} (" + statement.fields.joinToString(", ") { H2Values.quote(it.fullName) } + ") VALUES (") +
                values.joinFrags(", ") + ")"
    }

    private fun update(statement: UpdateStatement): Frag {
        val tables = ArrayList<NamedFromListItem>()
        val conditions = ArrayList<IExpression>()
        flatten(statement.fromList, tables, conditions)
        val head: Frag
        val targetSource: Source
        if (statement.alias == null) {
            val tableName = requireNotNull(statement.tableName) { "UPDATE needs a table name or an alias" }
            targetSource = sources(tableName)
            target = targetSource.sqlName to targetSource
            head = Frag("UPDATE ${targetSource.sqlName}")
        } else {
            val targetItem = tables.singleOrNull { it.alias == statement.alias }
                ?: throw IllegalArgumentException("No FROM item with alias ${statement.alias.fullName}")
            tables.remove(targetItem)
            targetSource = sources(targetItem.name)
            aliases[statement.alias] = targetSource
            head = Frag("UPDATE ${targetSource.sqlName} ${H2Values.quote(statement.alias.fullName)}")
        }
        val others = tables.map { fromItem(it) }
        val sets = statement.setList.map { set ->
            require(set is SetExpressionsFieldValue) { "Unsupported SET item ${set.javaClass.name}" }
            require(targetSource.field(set.field) is ITableField) { "No column ${set.field.fullName} to set" }
            Frag(H2Values.quote(set.field.fullName) + " = ") + expression(set.value).scalar
        }
        require(sets.isNotEmpty()) { "UPDATE without SET" }
        var sql = head + " SET " + sets.joinFrags(", ")
        if (others.isNotEmpty()) sql = sql + " FROM " + others.joinFrags(", ")
        return sql + where(conditions + listOfNotNull(statement.where))
    }

    // DELETE of the single FROM item, under its alias.
    private fun delete(statement: DeleteStatement): Frag {
        // DELETE takes exactly one FROM item, and it must be a NamedFromListItem. Several items
        // throw from single(), and a join fails the cast.
        val targetItem = statement.fromList.single() as NamedFromListItem
        val alias = requireNotNull(statement.alias) { "DELETE needs the alias of its FROM item" }
        require(targetItem.alias == alias) { "No FROM item with alias ${alias.fullName}" }
        val source = sources(targetItem.name)
        aliases[alias] = source
        return Frag("DELETE FROM ${source.sqlName} ${H2Values.quote(alias.fullName)}") + where(listOfNotNull(statement.where))
    }

    private fun where(conditions: List<IExpression>): Frag {
        if (conditions.isEmpty()) return Frag("")
        return Frag(" WHERE ") + conditions.map { expression(it).scalar }.joinFrags(" AND ", "(", ")")
    }

    private fun resolve(alias: ShortName?, name: ShortName): Resolved? {
        if (alias != null) {
            val source = aliases[alias] ?: throw IllegalArgumentException("Unknown table alias ${alias.fullName}")
            return source.field(name)?.let { Resolved(H2Values.quote(alias.fullName), source, it) }
        }
        target?.let { (qualifier, source) -> source.field(name)?.let { return Resolved(qualifier, source, it) } }
        val matches = aliases.entries.filter { it.value.field(name) != null }
        require(matches.size <= 1) { "Field ${name.fullName} is ambiguous" }
        return matches.singleOrNull()?.let { Resolved(H2Values.quote(it.key.fullName), it.value, it.value.field(name)!!) }
    }

    private fun column(qualifier: String, field: IField) = Frag(qualifier + "." + H2Values.quote(field.name.fullName))

    private fun fieldReference(resolved: Resolved): Rendered {
        val field = resolved.field
        if (field is ITableField) {
            return Rendered(listOf(column(resolved.qualifier, field)), H2Values.kindOf(field.typeDomain))
        }
        val type = field.typeDomain
        require(type is IG5StructuralType) { "Field ${field.name.fullName} is neither a column nor a key attribute" }
        val layout = layoutProvider.getLayout(type)
        val layoutFields = layout.fields()
        val keyFields = resolved.source.keyFields
        require(keyFields.size == layoutFields.size) {
            "Attribute ${field.name.fullName} has ${layoutFields.size} fields but the table has ${keyFields.size} key fields"
        }
        val columns = layoutFields.mapIndexed { i, layoutField ->
            keyFields.firstOrNull { it.name.fullName == layoutField.names().en().fullName } ?: keyFields[i]
        }
        return Rendered(
            columns.map { column(resolved.qualifier, it) },
            ValueKind.ANY,
            Composite(layout, layoutFields, columns.map { H2Values.kindOf(it.typeDomain) })
        )
    }

    private fun hostValue(value: Any?): Rendered = Rendered(listOf(Frag("?", listOf(value))), H2Values.kindOfValue(value), null, value, true)

    /**
     * Only the expression kinds listed in this when are rendered; any other IExpression throws
     * UnsupportedOperationException.
     */
    private fun expression(e: IExpression): Rendered = when (e) {
        is FieldExpression -> fieldReference(
            resolve(e.alias, e.name)
                ?: throw IllegalArgumentException("Unknown field ${e.alias?.fullName?.plus(".") ?: ""}${e.name.fullName}")
        )

        is ParameterExpression -> hostValue(parameters.getParameterValue(e.name))
        is ConstantExpression -> when {
            e.isHostValue -> hostValue(e.value)
            e.value is Int || e.value is Long || e.value is BigDecimal -> Rendered(listOf(Frag(e.value.toString())), ValueKind.NUMBER)
            else -> hostValue(e.value)
        }

        is CompareExpression -> compare(e)
        is LogicalMultiExpression -> {
            val operands = e.operands.map { expression(it).scalar }
            when {
                operands.isEmpty() -> Rendered(listOf(Frag(if (e.operator == LogicalOperator.AND) "TRUE" else "FALSE")), ValueKind.BOOLEAN)
                else -> Rendered(listOf(operands.joinFrags(" ${e.operator.name} ", "(", ")")), ValueKind.BOOLEAN)
            }
        }

        is InListExpression -> inList(e)
        is ConcatenationExpression ->
            Rendered(listOf(Frag("(") + expression(e.left).scalar + " || " + expression(e.right).scalar + ")"), ValueKind.STRING)

        is UnaryAggregateExpression -> {
            val argument = expression(e.argument)
            val distinct = if (e.distinct) "DISTINCT " else ""
            Rendered(listOf(Frag("${e.function.name}($distinct") + argument.scalar + ")"), argument.kind)
        }

        is CountAllExpression -> Rendered(listOf(Frag("COUNT(*)")), ValueKind.NUMBER)
        is DateTimePeriodStartFunctionExpression ->
            Rendered(listOf(Frag("DATE_TRUNC('${e.period.name}', ") + expression(e.argument).scalar + ")"), ValueKind.DATETIME)

        else -> throw UnsupportedOperationException("Unsupported expression ${e.javaClass.name}")
    }

    private fun compare(e: CompareExpression): Rendered {
        val left = expression(e.left)
        val right = expression(e.right)
        if (left.composite == null && right.composite == null) {
            return Rendered(listOf(Frag("(") + left.scalar + " ${e.operator.sql} " + right.scalar + ")"), ValueKind.BOOLEAN)
        }
        require(e.operator == CompareOperator.EQ) {
            "Key attributes can only be compared for equality"
        }
        val leftRow = compositeRow(left, right.composite ?: left.composite!!)
        val rightRow = compositeRow(right, left.composite ?: right.composite!!)
        return Rendered(listOf(leftRow + " ${e.operator.sql} " + rightRow), ValueKind.BOOLEAN)
    }

    // A composite attribute as a row of its columns, or a host structure as a row of its values.
    private fun compositeRow(rendered: Rendered, composite: Composite): Frag = when {
        rendered.composite != null -> rendered.columns.joinFrags(", ", "(", ")")
        rendered.isHostValue -> structureValues(rendered.hostValue, composite).map { Frag("?", listOf(it)) }.joinFrags(", ", "(", ")")
        else -> throw IllegalArgumentException("A key attribute can only be compared with a key")
    }

    private fun structureValues(value: Any?, composite: Composite): List<Any> {
        require(value is G5Structure) { "Expected a structure value for a key attribute, got $value" }
        val valueFields = value.layout.fields()
        return composite.fields.mapIndexed { i, field ->
            val valueField = valueFields.firstOrNull { it.names().en() == field.names().en() } ?: valueFields[i]
            value.getFieldValue(valueField)
        }
    }

    private fun inList(e: InListExpression): Rendered {
        val subject = expression(e.expression)
        val elements = ArrayList<Rendered>()
        for (item in e.list) {
            val rendered = expression(item)
            val value = rendered.hostValue
            if (rendered.isHostValue && (value is Iterable<*> || value is Array<*>)) {
                val values = if (value is Array<*>) value.asList() else (value as Iterable<*>).toList()
                values.forEach { elements += hostValue(it) }
            } else {
                elements += rendered
            }
        }
        val not = if (e.negated) "NOT " else ""
        if (elements.isEmpty()) {
            return Rendered(listOf(Frag(if (e.negated) "TRUE" else "FALSE")), ValueKind.BOOLEAN)
        }
        val composite = subject.composite
        val sql = if (composite == null) {
            Frag("(") + subject.scalar + " ${not}IN " + elements.map { it.scalar }.joinFrags(", ", "(", ")") + ")"
        } else {
            Frag("(") + compositeRow(subject, composite) + " ${not}IN " +
                    elements.map { compositeRow(it, composite) }.joinFrags(", ", "(", ")") + ")"
        }
        return Rendered(listOf(sql), ValueKind.BOOLEAN)
    }
}
