// Stand-in for the host platform's query expression.
package com.e1c.g5.treesql.ast.expressions

import com.e1c.g5.treesql.ast.misc.IDeepCopyable
import com.e1c.g5.treesql.ast.statements.IInsertValue

interface IExpression : IDeepCopyable, IInsertValue
