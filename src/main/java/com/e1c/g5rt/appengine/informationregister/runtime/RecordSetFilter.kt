/*
 * Builds one filter item per field of the register key layout, each starting at its field's
 * computed initial value. Items report every change of value or use flag back through
 * FilterInit.prepare, and that sets the shared initialized flag. checkInitialized throws until
 * that happens or until setInitialized(true) is called. getValues and setValues convert between
 * the items and a map keyed by each field's English QName, so only used items appear in that map.
 */
package com.e1c.g5rt.appengine.informationregister.runtime

import com.e1c.g5rt.appengine.core.entity.common.model.EntityMetadata
import com.e1c.g5rt.appengine.informationregister.common.types.RecordSetType
import com.e1c.g5rt.appengine.informationregister.runtime.exceptions.InformationRegisterRecordSetFilterNotInitializedException
import com.e1c.g5rt.appengine.informationregister.runtime.internal.PeriodFilterItem
import com.e1c.g5rt.appengine.informationregister.runtime.internal.FilterInit
import com.e1c.g5rt.appengine.informationregister.runtime.internal.InformationRegisterQueryUtils
import com.e1c.g5rt.types.IG5Type
import com.e1c.g5rt.types.struct.layout.IStructureLayoutEx
import com.e1c.g5rt.types.utils.QName
import com.e1c.g5rt.types.vals.IG5TypeHolder

class RecordSetFilter(
     override val type: RecordSetType,
     keyLayout: IStructureLayoutEx,
     metadata: EntityMetadata,
) : IG5TypeHolder, FilterInit {
    private var initialized: Boolean = false

    // Period fields get their own filter item kind
    val items = keyLayout.fields().map {
        if (InformationRegisterQueryUtils.isPeriodField(it)) {
            PeriodFilterItem(this, it, metadata, it.computeInitValue())
        } else {
            RecordSetFilterItem(this, it, metadata, it.computeInitValue())
        }
    }

    fun checkInitialized() {
        if (!initialized) {
            throw InformationRegisterRecordSetFilterNotInitializedException()
        }
    }

    // Any change of an item marks the filter as initialized
    override fun prepare() {
        initialized = true
    }

    override fun getG5Type(): IG5Type {
        return type
    }

    /**
     * Clearing the flag makes checkInitialized throw again until the next item change or until the
     * flag is set back.
     */
    fun setInitialized(initialized: Boolean) {
        this.initialized = initialized
    }

    val isInitialized: Boolean
        get() = initialized

    fun getValues(): Map<QName, Any> {
        // If two items shared an English name, associate would keep only the later one.
        return items.asSequence().filter { it.isUsed }.associate { it.names.en() to it.value }
    }

    fun setValues(values: Map<QName, Any>) {
        // Every item is touched, so a key missing from the map turns that item off. Because each
        // setter calls prepare, even an empty map marks the filter initialized when items exist.
        // Example: items A and B with map {A: 1} leave A = 1 used and B unused.
        items.forEach {
            val newValue = values[it.names.en()]
            if (newValue == null) {
                it.isUsed = false
            } else {
                // The value is assigned before the use flag. A type or facet failure therefore
                // throws and leaves this item's use flag unchanged.
                it.value = newValue
                it.isUsed = true
            }
        }
    }

    fun setDimensionValue(dimension: QName, value: Any) {
        // Matching uses any of the item's QNames through hasQName, not only the English one as
        // setValues does, and the first matching item wins.
        val item = items.find { it.names.hasQName(dimension) } ?: throw IllegalArgumentException("Dimension $dimension not found")
        item.value = value
        item.isUsed = true
    }
}
