// Stand-in for the host platform's event-log importance annotation.
package com.e1c.g5rt.eventlog.clientapi

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class EventImportanceValue(val value: EventImportance)
