/*
 * Binds the register's processing factory into the DataLayerSource set and its runtime-support
 * factory into the RuntimeComponentProvider set, so the core runtime finds them among other
 * modules' contributions. With @Binds, Dagger builds each factory through its own injectable
 * constructor, so these methods stay abstract and have no bodies.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.component

import com.e1c.g5rt.appengine.core.datalayer.runtime.spi.DataLayerSource
import com.e1c.g5rt.appengine.core.commons.di.ScopeAnnotation
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeComponentProvider
import com.e1c.g5rt.appengine.informationregister.runtime.internal.InformationRegisterProcessingProviderFactory
import com.e1c.g5rt.appengine.informationregister.runtime.internal.InformationRegisterRuntimeSupportFactory

import dagger.Binds
import dagger.Module
import dagger.multibindings.IntoSet

@Module
abstract class PersistenceModule {
    @ScopeAnnotation
    @Binds
    @IntoSet
    abstract fun bindRecordSetDataSource(processing: InformationRegisterProcessingProviderFactory): DataLayerSource

    @ScopeAnnotation
    @Binds
    @IntoSet
    abstract fun bindRuntimeApi(support: InformationRegisterRuntimeSupportFactory): RuntimeComponentProvider
}
