// Stand-in for the host platform's array collection.
package com.e1c.g5rt.types.collections.iface

import com.e1c.g5rt.types.vals.IG5TypeHolder
import java.util.Comparator

interface IG5Iterable<T> : Iterable<T>

interface IG5Array<T> : IG5Iterable<T>, IG5TypeHolder {
    fun add(element: T): Boolean
    fun addAll(elements: IG5Iterable<out T>): Boolean
    fun asCollection(): MutableList<T>
    fun bound(): Int
    fun clear()
    fun contains(element: T): Boolean
    fun containsAll(elements: IG5Iterable<*>): Boolean
    fun containsAll(elements: IG5Iterable<*>, isSorted: Boolean): Boolean
    fun get(index: Int): T
    fun find(value: Any?, from: Int, to: Int): Int?
    fun findFromEnd(value: Any?, from: Int, to: Int): Int?
    fun first(): T
    fun insert(element: T, index: Int)
    fun insertAll(elements: IG5Iterable<out T>, index: Int)
    fun isEmpty(): Boolean
    fun last(): T
    fun remove(element: T): Boolean
    fun remove(element: T, isSorted: Boolean): Boolean
    fun removeAll(elements: IG5Iterable<*>): Boolean
    fun removeAt(index: Int): T
    fun removeRange(from: Int, to: Int)
    fun retainAll(elements: IG5Iterable<*>): Boolean
    fun reverse(from: Int, to: Int)
    fun set(index: Int, element: T)
    fun single(): T
    fun size(): Int
    fun sort(from: Int, to: Int, comparator: Comparator<in T>)
    fun subArray(from: Int, to: Int): IG5Array<T>
}
