// Stand-in for the host platform's date-time range limits.
package com.e1c.g5.datalayer.types

import java.time.LocalDateTime

object G5DateTimeConstraints {
    @JvmField
    val MAX_G5_DATETIME: LocalDateTime = LocalDateTime.of(3999, 12, 31, 23, 59, 59)
}
