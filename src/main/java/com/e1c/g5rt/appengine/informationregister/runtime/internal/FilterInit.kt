/*
 * Callback interface with a single prepare() hook; PeriodFilterItem passes an instance to its
 * superclass constructor.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.internal

interface FilterInit {
    fun prepare()
}
