/*
 * Supplies the BslProvider for information registers. Each call to get or createBslSpi fetches an
 * InformationRegisterManager from the stored provider and passes it to
 * RecordSetManagerModule.ManagerModule.provideManagerProvider. The result is then checked for null
 * before it is returned.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.component;

import com.e1c.g5rt.appengine.core.bsl.runtime.spi.BslProvider;
import com.e1c.g5rt.appengine.informationregister.runtime.InformationRegisterManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class BslSpiFactory implements Factory<BslProvider> {
  private final Provider<InformationRegisterManager> registerProvider;

  // Only stores the provider. The manager is requested on every call to get or createBslSpi, not
  // here, so a dependency that fails surfaces at the first get.
  public BslSpiFactory(Provider<InformationRegisterManager> registerProvider) {
    this.registerProvider = registerProvider;
  }

  @Override
  public BslProvider get() {
    return createBslSpi();
  }

  public BslProvider createBslSpi() {
    return provideBslSpi(registerProvider.get());
  }

  public static BslSpiFactory create(
      Provider<InformationRegisterManager> registerProvider) {
    return new BslSpiFactory(registerProvider);
  }

  // A null from provideManagerProvider fails with NullPointerException.
  public static BslProvider provideBslSpi(InformationRegisterManager register) {
    // The static form can be called with a ready manager, without a factory instance.
    return Preconditions.checkNotNullFromProvides(RecordSetManagerModule.ManagerModule.provideManagerProvider(register));
  }
}
