/*
 * Adds the register's migration and control objects to Dagger multibound sets, so the data layer
 * collects them together with contributions from other modules. PeriodStartConverter goes in
 * twice, once into the IFieldConverter set and once into the FieldConverter set, because each set
 * is its own binding. RecordUniquenessControlConverter joins the control-converter set and
 * RecordUniquenessControlChecker joins the ControlLogProvider set. Each method returns a Kotlin
 * object, so every request yields the same instance.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.component

import com.e1c.g5rt.appengine.core.commons.di.DiComponent
import com.e1c.g5rt.appengine.core.datalayer.runtime.spi.ControlLogProvider
import com.e1c.g5rt.appengine.core.entity.runtime.migration.fields.FieldConverter
import com.e1c.g5rt.appengine.informationregister.runtime.migration.PeriodStartConverter
import com.e1c.g5rt.appengine.informationregister.runtime.migration.RecordUniquenessControlChecker
import com.e1c.g5rt.appengine.informationregister.runtime.migration.RecordUniquenessControlConverter
import com.e1c.g5rt.datalayer.migration.comparison.converters.IControlG5Converter
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFieldConverter

import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoSet

@Module
object DataLayerModule {

    @DiComponent
    @Provides
    @IntoSet
    fun provideFieldConverter(): IFieldConverter  {
        return PeriodStartConverter
    }

    @DiComponent
    @Provides
    @IntoSet
    fun provideFieldMigration(): FieldConverter {
        return PeriodStartConverter
    }

    @DiComponent
    @Provides
    @IntoSet
    fun provideControlConverter(): IControlG5Converter  {
        return RecordUniquenessControlConverter
    }

    @DiComponent
    @Provides
    @IntoSet
    fun provideDataLayerSpi(): ControlLogProvider  {
        return RecordUniquenessControlChecker
    }

}
