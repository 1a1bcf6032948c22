/*
 * Builds InformationRegisterRuntimeSupportFactory from a metadata resolver, a RuntimeManager and
 * an EntityConverter. On each get the resolver and converter providers are called at once. The
 * RuntimeManager provider is instead wrapped by DoubleCheck.lazy, so it is not called until the
 * built object first asks the Lazy for it, and after that the value is cached.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.internal;

import com.e1c.g5rt.appengine.core.entity.runtime.EntityConverter;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataResolver;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeManager;

import dagger.Lazy;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class LazyServiceFactory implements Factory<InformationRegisterRuntimeSupportFactory> {
  private final Provider<IRtMetadataResolver> resolverProvider;

  // Never called directly in this class. Only the Lazy wrapper made in get or createLazyService
  // calls it.
  private final Provider<RuntimeManager> lazyRuntimeProvider;

  private final Provider<EntityConverter> entityProvider;

  public LazyServiceFactory(Provider<IRtMetadataResolver> resolverProvider,
      Provider<RuntimeManager> lazyRuntimeProvider,
      Provider<EntityConverter> entityProvider) {
    this.resolverProvider = resolverProvider;
    this.lazyRuntimeProvider = lazyRuntimeProvider;
    this.entityProvider = entityProvider;
  }

  @Override
  public InformationRegisterRuntimeSupportFactory get() {
    // A new Lazy is made on every call, so two built objects each resolve the RuntimeManager on
    // their own first use. Caching holds only within one Lazy, and its get calls the provider at
    // most once.
    return newInstance(resolverProvider.get(), DoubleCheck.lazy(lazyRuntimeProvider), entityProvider.get());
  }

  public InformationRegisterRuntimeSupportFactory createLazyService() {
    return newInstance(resolverProvider.get(), DoubleCheck.lazy(lazyRuntimeProvider), entityProvider.get());
  }

  public static LazyServiceFactory create(Provider<IRtMetadataResolver> resolverProvider,
      Provider<RuntimeManager> lazyRuntimeProvider,
      Provider<EntityConverter> entityProvider) {
    return new LazyServiceFactory(resolverProvider, lazyRuntimeProvider, entityProvider);
  }

  // Takes an already wrapped Lazy, so a caller outside Dagger can decide when the RuntimeManager
  // is resolved.
  public static InformationRegisterRuntimeSupportFactory newInstance(IRtMetadataResolver resolver,
      Lazy<RuntimeManager> lazyRuntime, EntityConverter entityConverter) {
    return new InformationRegisterRuntimeSupportFactory(resolver, lazyRuntime, entityConverter);
  }
}
