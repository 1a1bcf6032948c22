/*
 * Supplies the ControlLogProvider returned by DataLayerModule.INSTANCE.provideDataLayerSpi. A null
 * result is refused with a NullPointerException, and every call to create yields the same
 * stateless factory.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.component;

import com.e1c.g5rt.appengine.core.datalayer.runtime.spi.ControlLogProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DataSpiFactory implements Factory<ControlLogProvider> {
  @Override
  public ControlLogProvider get() {
    return createDataSpi();
  }

  public ControlLogProvider createDataSpi() {
    return provideDataSpi();
  }

  public static DataSpiFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ControlLogProvider provideDataSpi() {
    return Preconditions.checkNotNullFromProvides(DataLayerModule.INSTANCE.provideDataLayerSpi());
  }

  // Loaded on first access to INSTANCE, which gives lazy, thread-safe creation of the single
  // factory without locking.
  private static final class InstanceHolder {
    private static final DataSpiFactory INSTANCE = new DataSpiFactory();
  }
}
