/*
 * Exposes InformationRegisterManagerImpl under RuntimeQualifier both as InformationRegisterManager
 * and as the EntityFactory entry keyed by RegisterType. The companion adds a BslProvider map entry
 * keyed by InformationRegisterManager.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.component

import com.e1c.g5rt.appengine.core.entity.runtime.EntityFactory
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeQualifier
import com.e1c.g5rt.appengine.core.bsl.runtime.spi.BslProvider
import com.e1c.g5rt.appengine.informationregister.common.types.RegisterType
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterManager
import com.e1c.g5rt.appengine.informationregister.runtime.internal.InformationRegisterManagerImpl

import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.multibindings.ClassKey
import dagger.multibindings.IntoMap

@Module
interface RecordSetManagerModule {
    @Binds
    @RuntimeQualifier
    fun bindRecordSetManager(manager: InformationRegisterManagerImpl): InformationRegisterManager

    @Binds
    @IntoMap
    @ClassKey(RegisterType::class)
    @RuntimeQualifier
    fun bindRegisterTypeHandler(manager: InformationRegisterManagerImpl): EntityFactory<*, *>

    @Module
    companion object ManagerModule {

        @Provides
        @IntoMap
        @ClassKey(InformationRegisterManager::class)
        @RuntimeQualifier
        fun provideManagerProvider(manager: InformationRegisterManager): BslProvider {
            // The lambda captures the injected manager, so every call returns that same instance
            // and never builds a new one.
            return BslProvider { manager }
        }
    }
}
