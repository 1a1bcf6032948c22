/*
 * Builds an InformationRegisterProcessingProviderFactory around an IRtMetadataResolver taken from
 * the stored provider. Every call to get or createResolver asks the provider for a resolver again
 * and constructs a new object. newInstance builds one from a resolver already at hand, without the
 * provider.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.internal;

import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataResolver;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ResolverFactory implements Factory<InformationRegisterProcessingProviderFactory> {
  private final Provider<IRtMetadataResolver> resolverProvider;

  // Stores the provider only. A resolver that cannot be supplied surfaces on get or
  // createResolver, not when the factory is made.
  public ResolverFactory(Provider<IRtMetadataResolver> resolverProvider) {
    this.resolverProvider = resolverProvider;
  }

  @Override
  public InformationRegisterProcessingProviderFactory get() {
    return newInstance(resolverProvider.get());
  }

  public InformationRegisterProcessingProviderFactory createResolver() {
    return newInstance(resolverProvider.get());
  }

  public static ResolverFactory create(Provider<IRtMetadataResolver> resolverProvider) {
    return new ResolverFactory(resolverProvider);
  }

  // Passes the resolver through unchecked, so a null here reaches the constructor as is.
  public static InformationRegisterProcessingProviderFactory newInstance(
      IRtMetadataResolver resolver) {
    return new InformationRegisterProcessingProviderFactory(resolver);
  }
}
