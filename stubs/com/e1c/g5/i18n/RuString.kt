// Stand-in for the host platform's Russian message text annotation.
package com.e1c.g5.i18n

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class RuString(val value: String)
