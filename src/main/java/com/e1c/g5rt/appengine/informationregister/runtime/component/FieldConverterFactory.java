/*
 * Supplies the IFieldConverter from DataLayerModule.INSTANCE.provideFieldConverter on each get,
 * failing on null. The factory keeps no state, so create hands back one shared instance instead of
 * a new one.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.component;

import com.e1c.g5rt.datalayer.migration.comparison.converters.IFieldConverter;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class FieldConverterFactory implements Factory<IFieldConverter> {
  @Override
  public IFieldConverter get() {
    return createFieldConverter();
  }

  public IFieldConverter createFieldConverter() {
    return provideFieldConverter();
  }

  public static FieldConverterFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static IFieldConverter provideFieldConverter() {
    return Preconditions.checkNotNullFromProvides(DataLayerModule.INSTANCE.provideFieldConverter());
  }

  // The nested class defers building INSTANCE until create first reads it, and class
  // initialization makes that creation happen once even under concurrent calls.
  private static final class InstanceHolder {
    private static final FieldConverterFactory INSTANCE = new FieldConverterFactory();
  }
}
