/*
 * Supplies the IControlG5Converter made by DataLayerModule.INSTANCE.provideControlConverter, and
 * rejects a null result through checkNotNullFromProvides. With no dependencies to hold, the
 * factory is one shared instance returned by create.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.component;

import com.e1c.g5rt.datalayer.migration.comparison.converters.IControlG5Converter;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ControlConverterFactory implements Factory<IControlG5Converter> {
  @Override
  public IControlG5Converter get() {
    return createConverter();
  }

  public IControlG5Converter createConverter() {
    return provideConverter();
  }

  public static ControlConverterFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static IControlG5Converter provideConverter() {
    return Preconditions.checkNotNullFromProvides(DataLayerModule.INSTANCE.provideControlConverter());
  }

  // The holder class is initialized only on the first call to create, so the single instance is
  // built lazily and the JVM makes that initialization thread-safe.
  private static final class InstanceHolder {
    private static final ControlConverterFactory INSTANCE = new ControlConverterFactory();
  }
}
