// Stand-in for the host platform's data-layer migration control.
package com.e1c.g5rt.datalayer.migration.comparison.model

import com._1c.dmf.model.ControlStaticInfo
import com._1c.dmf.model.changes.Control
import com.e1c.g5.treesql.ast.statements.SelectStatement

/** A control query: its rows, when there are any, describe what the migration would break. */
class ControlG5(
    staticInfo: ControlStaticInfo,
    isCritical: Boolean,
    val entityName: String,
    val statement: SelectStatement,
) : Control(staticInfo, isCritical) {

    companion object {
        fun criticalControl(name: String, entityName: String, statement: SelectStatement, vararg parameters: Any): ControlG5 =
            ControlG5(ControlStaticInfo(name, parameters.toList()), true, entityName, statement)
    }
}
