// Stand-in for the host platform's update-log record.
package com.e1c.g5rt.appengine.core.runtime.api

data class UpdateLogRecord(val level: Level, val message: String) {
    enum class Level {
        ERROR,
        WARNING,
        INFO,
    }
}
