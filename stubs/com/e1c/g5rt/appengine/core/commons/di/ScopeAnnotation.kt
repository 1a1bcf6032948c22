// Stand-in for the host platform's DI scope annotation.
package com.e1c.g5rt.appengine.core.commons.di

import javax.inject.Scope

@Scope
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class ScopeAnnotation
