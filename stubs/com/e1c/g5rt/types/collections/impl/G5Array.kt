// Stand-in for the host platform's array collection, backed by a live list.
package com.e1c.g5rt.types.collections.impl

import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.collections.iface.IG5Array
import com.e1c.g5rt.types.collections.iface.IG5Iterable
import java.util.Comparator

class G5Array<T>(private val elementType: IG5Type, private val list: MutableList<T> = ArrayList()) : IG5Array<T> {
    override fun getG5Type(): IG5Type = elementType
    override fun add(element: T): Boolean = list.add(element)
    override fun addAll(elements: IG5Iterable<out T>): Boolean = list.addAll(elements)
    override fun asCollection(): MutableList<T> = list
    override fun bound(): Int = list.size - 1
    override fun clear() = list.clear()
    override fun contains(element: T): Boolean = list.contains(element)
    override fun containsAll(elements: IG5Iterable<*>): Boolean = elements.all { list.contains(it) }
    override fun containsAll(elements: IG5Iterable<*>, isSorted: Boolean): Boolean = containsAll(elements)
    override fun get(index: Int): T = list[index]
    override fun find(value: Any?, from: Int, to: Int): Int? = (from until to).firstOrNull { list[it] == value }
    override fun findFromEnd(value: Any?, from: Int, to: Int): Int? = (from until to).lastOrNull { list[it] == value }
    override fun first(): T = list.first()
    override fun insert(element: T, index: Int) = list.add(index, element)
    override fun insertAll(elements: IG5Iterable<out T>, index: Int) {
        list.addAll(index, elements.toList())
    }
    override fun isEmpty(): Boolean = list.isEmpty()
    override fun iterator(): Iterator<T> = list.iterator()
    override fun last(): T = list.last()
    override fun remove(element: T): Boolean = list.remove(element)
    override fun remove(element: T, isSorted: Boolean): Boolean = list.remove(element)
    override fun removeAll(elements: IG5Iterable<*>): Boolean = list.removeAll(elements.toSet())
    override fun removeAt(index: Int): T = list.removeAt(index)
    override fun removeRange(from: Int, to: Int) = list.subList(from, to).clear()
    override fun retainAll(elements: IG5Iterable<*>): Boolean = list.retainAll(elements.toSet())
    override fun reverse(from: Int, to: Int) = list.subList(from, to).reverse()
    override fun set(index: Int, element: T) {
        list[index] = element
    }
    override fun single(): T = list.single()
    override fun size(): Int = list.size
    override fun sort(from: Int, to: Int, comparator: Comparator<in T>) = list.subList(from, to).sortWith(comparator)
    override fun subArray(from: Int, to: Int): IG5Array<T> = G5Array(elementType, ArrayList(list.subList(from, to)))

    companion object {
        fun <T> initOf(elementType: IG5Type): IG5Array<T> = G5Array(elementType)
    }
}
