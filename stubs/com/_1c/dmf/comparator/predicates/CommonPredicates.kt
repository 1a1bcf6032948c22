// Stand-in for the host platform's migration comparator predicate combinators.
package com._1c.dmf.comparator.predicates

import com._1c.dmf.comparator.parametersholders.IParameterPointer

object CommonPredicates {

    fun <H, M, C> and(vararg predicates: IPredicate<in H, M, in C>): IPredicate<H, M, C> =
        IPredicate { context, holder -> predicates.all { it.test(context, holder) } }

    fun <H, M, C> or(vararg predicates: IPredicate<in H, M, in C>): IPredicate<H, M, C> =
        IPredicate { context, holder -> predicates.any { it.test(context, holder) } }

    fun <H, M, C> not(predicate: IPredicate<in H, M, in C>): IPredicate<H, M, C> =
        IPredicate { context, holder -> !predicate.test(context, holder) }

    /** Both values present and the left one below the right one. */
    fun <H, M, C, V : Comparable<V>> lt(left: IParameterPointer<in H, M, in C, out V>, right: IParameterPointer<in H, M, in C, out V>): IPredicate<H, M, C> =
        IPredicate { context, holder ->
            left.isPresent(context, holder) && right.isPresent(context, holder) &&
                left.value(context, holder) < right.value(context, holder)
        }

    fun <H, M, C> has(pointer: IParameterPointer<in H, M, in C, *>): IPredicate<H, M, C> =
        IPredicate { context, holder -> pointer.isPresent(context, holder) }

    /** Holds for a collection of holders when at least one of them satisfies the predicate. */
    fun <H, M, C> hasItem(predicate: IPredicate<in H, M, in C>): IPredicate<Iterable<H>, M, C> =
        IPredicate { context, items -> items.any { predicate.test(context, it) } }

    fun <H, M, C> alwaysTrue(): IPredicate<H, M, C> = IPredicate { _, _ -> true }
}
