// Stand-in for the host platform's statement parts: statements, FROM items, select items, SET items, insert values.
package com.e1c.g5.treesql.ast.statements

import com.e1c.g5.treesql.ast.misc.IDeepCopyable

interface IStatement : IDeepCopyable

// INSERT, UPDATE and DELETE.
interface IDmlStatement : IStatement

interface IFromListItem : IDeepCopyable

interface ISelectListItem : IDeepCopyable

interface ISetFieldValue : IDeepCopyable

interface IInsertValue : IDeepCopyable
