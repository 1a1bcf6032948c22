package com.e1c.g5rt.appengine.informationregister.runtime.internal

import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.ExpressionInsertValue
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx

/**
 * Maps indexed fields to parameterized insert values.
 */
object InsertValueMapper : (IndexedValue<IStructureLayoutEx.Field>) -> ExpressionInsertValue {
    /**
     * Returns an insert value expression for the given field.
     *
     * @param indexedField indexed field.
     * @return insert value expression referencing a parameter.
     */
    override fun invoke(indexedField: IndexedValue<IStructureLayoutEx.Field>): ExpressionInsertValue {
        val (index, _) = indexedField
        // The placeholder is named by the field's original layout index, not its position after
        // filtering. This keeps it aligned with the parameters RecordKeyParameterBuilder binds.
        val paramName = InformationRegisterQueryUtils.parameterName(index)
        return ExpressionInsertValue(
            ParameterExpression(paramName)
        )
    }
}
