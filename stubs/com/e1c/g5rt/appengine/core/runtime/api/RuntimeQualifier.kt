// Stand-in for the host platform's runtime DI qualifier.
package com.e1c.g5rt.appengine.core.runtime.api

import javax.inject.Qualifier

@Qualifier
@MustBeDocumented
@Retention(AnnotationRetention.RUNTIME)
annotation class RuntimeQualifier
