package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.views.IField
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.CompareOperator
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression

/**
 * Builds equality conditions between default table fields and slice fields for join conditions.
 */
object JoinConditionMapper : (IField) -> CompareExpression {
    /**
     * Returns a compare expression matching the given field between default and slice tables.
     *
     * @param field slice table field definition.
     * @return compare expression representing the equality condition.
     */
    override fun invoke(field: IField): CompareExpression {
        // The default-table side keeps the field name as given, while the slice side reduces it to
        // its unqualified full name.
        val defaultField = FieldExpression(
            InformationRegisterQueryUtils.getDefaultTableAlias(),
            field.name
        )
        val slicesField = FieldExpression(
            PeriodicInformationRegisterRecordSetWriter.getTempTableAlias(),
            ShortName.unqualified(field.name.fullName)
        )
        // Equality ignores letter case, so values differing only in case match in the join.
        return CompareExpression(
            operator = CompareOperator.EQ,
            left = defaultField,
            right = slicesField,
            ignoreCase = true
        )
    }
}
