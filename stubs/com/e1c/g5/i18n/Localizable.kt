// Stand-in for the host platform's localizable-interface marker.
package com.e1c.g5.i18n

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Localizable
