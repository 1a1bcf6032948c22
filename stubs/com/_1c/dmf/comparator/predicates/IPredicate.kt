// Stand-in for the host platform's migration comparator predicate.
package com._1c.dmf.comparator.predicates

fun interface IPredicate<H, M, C> {
    fun test(context: C, holder: H): Boolean
}
