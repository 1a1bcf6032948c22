// Stand-in for the host platform's DI component marker.
package com.e1c.g5rt.appengine.core.commons.di

@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class DiComponent
