// Stand-in for the host platform's event-log importance levels.
package com.e1c.g5rt.eventlog.clientapi

enum class EventImportance {
    MINOR,
}
