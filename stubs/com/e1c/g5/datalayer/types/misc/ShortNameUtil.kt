// Stand-in for the host platform's name conversions between type-system and data-layer names.
package com.e1c.g5.datalayer.types.misc

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5rt.types.utils.QName

object ShortNameUtil {
    @JvmStatic
    fun fromQName(name: QName): ShortName = ShortName.unqualified(name.fullName)

    // The standard (English) name of a field as a data-layer name.
    @JvmStatic
    fun stdEnName(enName: String): ShortName = ShortName.unqualified(enName)
}

fun fromQName(name: QName): ShortName = ShortNameUtil.fromQName(name)
