/*
 * Builds an InformationRegisterService from sixteen dependencies, each held as a javax.inject
 * Provider. The constructor and create only store the providers. Nothing is resolved until get or
 * createService, which call every provider in field order and pass the results to newInstance.
 * Each such call resolves all sixteen again and constructs a new service; whether the dependencies
 * are shared between services depends only on the providers supplied. newInstance can also be used
 * directly to build a service from ready objects, skipping the providers.
 */
package com.e1c.g5rt.appengine.informationregister.runtime.internal;

import com.e1c.g5.datalayer.views.IViewProvider;
import com.e1c.g5.treesql.execution.ITreeSqlConnectionTempTablesManager;
import com.e1c.g5.treesql.execution.ITreeSqlExecutor;
import com.e1c.g5rt.appengine.binary.runtime.BinaryDataManager;
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.AccessControlManager;
import com.e1c.g5rt.appengine.core.accesscontrol.runtime.IAccessDescriptorsManager;
import com.e1c.g5rt.appengine.core.appliedcontexts.runtime.AppliedContextManager;
import com.e1c.g5rt.appengine.core.entity.runtime.persistence.EntityPersistence;
import com.e1c.g5rt.appengine.core.entitylocking.runtime.EntityLockManager;
import com.e1c.g5rt.appengine.core.entitylocking.runtime.ValueComparator;
import com.e1c.g5rt.appengine.core.rtmetadata.api.IRtMetadataProvider;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeEnvironment;
import com.e1c.g5rt.appengine.core.runtime.api.RuntimeServices;
import com.e1c.g5rt.appengine.core.runtime.api.transaction.TransactionManager;
import com.e1c.g5rt.appengine.informationregister.runtime.spi.InformationRegisterHandler;
import com.e1c.g5rt.types.struct.layout.IStructureLayoutExProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory, so a component can hold this object as a Provider of
 * InformationRegisterService and call get whenever a service is needed.
 */
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RegisterServiceFactory implements Factory<InformationRegisterService> {
  // Each field keeps the Provider rather than the value, so a dependency is fetched only when a
  // service is built, and again on every build.
  private final Provider<RuntimeEnvironment> runtimeApiProvider;

  private final Provider<IStructureLayoutExProvider> structureLayoutProvider;

  private final Provider<IRtMetadataProvider> metadataProvider;

  private final Provider<IViewProvider> viewProvider;

  private final Provider<AccessControlManager> accessControlProvider;

  private final Provider<EntityLockManager> entityLockingProvider;

  private final Provider<EntityPersistence> persistenceProvider;

  private final Provider<ITreeSqlExecutor> sqlExecutorProvider;

  private final Provider<ITreeSqlConnectionTempTablesManager> tempTablesProvider;

  private final Provider<TransactionManager> transactionProvider;

  private final Provider<RuntimeServices> runtimeServicesProvider;

  private final Provider<ValueComparator> valueComparatorProvider;

  // Feeds the handler argument of newInstance, the thirteenth in order, which is easy to misplace
  // when the list changes.
  private final Provider<InformationRegisterHandler> spiProvider;

  private final Provider<IAccessDescriptorsManager> accessDescriptorsProvider;

  private final Provider<BinaryDataManager> binaryProvider;

  private final Provider<AppliedContextManager> appliedContextsProvider;

  // Stores the providers without calling them, so building the factory cannot fail on a missing
  // dependency. A null provider shows up only as a NullPointerException on the first get or
  // createService.
  public RegisterServiceFactory(Provider<RuntimeEnvironment> runtimeApiProvider,
      Provider<IStructureLayoutExProvider> structureLayoutProvider,
      Provider<IRtMetadataProvider> metadataProvider, Provider<IViewProvider> viewProvider,
      Provider<AccessControlManager> accessControlProvider,
      Provider<EntityLockManager> entityLockingProvider,
      Provider<EntityPersistence> persistenceProvider,
      Provider<ITreeSqlExecutor> sqlExecutorProvider,
      Provider<ITreeSqlConnectionTempTablesManager> tempTablesProvider,
      Provider<TransactionManager> transactionProvider,
      Provider<RuntimeServices> runtimeServicesProvider,
      Provider<ValueComparator> valueComparatorProvider,
      Provider<InformationRegisterHandler> spiProvider,
      Provider<IAccessDescriptorsManager> accessDescriptorsProvider,
      Provider<BinaryDataManager> binaryProvider,
      Provider<AppliedContextManager> appliedContextsProvider) {
    // The assignments mirror the parameter order one to one; a parameter added to the list needs a
    // field, an assignment here and a slot in both build calls.
    this.runtimeApiProvider = runtimeApiProvider;
    this.structureLayoutProvider = structureLayoutProvider;
    this.metadataProvider = metadataProvider;
    this.viewProvider = viewProvider;
    this.accessControlProvider = accessControlProvider;
    this.entityLockingProvider = entityLockingProvider;
    this.persistenceProvider = persistenceProvider;
    this.sqlExecutorProvider = sqlExecutorProvider;
    this.tempTablesProvider = tempTablesProvider;
    this.transactionProvider = transactionProvider;
    this.runtimeServicesProvider = runtimeServicesProvider;
    this.valueComparatorProvider = valueComparatorProvider;
    this.spiProvider = spiProvider;
    this.accessDescriptorsProvider = accessDescriptorsProvider;
    this.binaryProvider = binaryProvider;
    this.appliedContextsProvider = appliedContextsProvider;
  }

  // Java evaluates the arguments left to right, so the providers are called in field order. If one
  // throws, the providers before it have already been called and no service is built.
  @Override
  public InformationRegisterService get() {
    return newInstance(runtimeApiProvider.get(), structureLayoutProvider.get(), metadataProvider.get(), viewProvider.get(), accessControlProvider.get(), entityLockingProvider.get(), persistenceProvider.get(), sqlExecutorProvider.get(), tempTablesProvider.get(), transactionProvider.get(), runtimeServicesProvider.get(), valueComparatorProvider.get(), spiProvider.get(), accessDescriptorsProvider.get(), binaryProvider.get(), appliedContextsProvider.get());
  }

  // Does exactly what get does, giving a typed entry point outside the Factory interface. The two
  // argument lists match, so a change in dependencies has to be made in both.
  public InformationRegisterService createService() {
    return newInstance(runtimeApiProvider.get(), structureLayoutProvider.get(), metadataProvider.get(), viewProvider.get(), accessControlProvider.get(), entityLockingProvider.get(), persistenceProvider.get(), sqlExecutorProvider.get(), tempTablesProvider.get(), transactionProvider.get(), runtimeServicesProvider.get(), valueComparatorProvider.get(), spiProvider.get(), accessDescriptorsProvider.get(), binaryProvider.get(), appliedContextsProvider.get());
  }

  // Returns a new factory on each call, unlike the dependency-free factories of the component
  // package that share one instance, because each factory here is bound to its own providers.
  public static RegisterServiceFactory create(
      Provider<RuntimeEnvironment> runtimeApiProvider,
      Provider<IStructureLayoutExProvider> structureLayoutProvider,
      Provider<IRtMetadataProvider> metadataProvider, Provider<IViewProvider> viewProvider,
      Provider<AccessControlManager> accessControlProvider,
      Provider<EntityLockManager> entityLockingProvider,
      Provider<EntityPersistence> persistenceProvider,
      Provider<ITreeSqlExecutor> sqlExecutorProvider,
      Provider<ITreeSqlConnectionTempTablesManager> tempTablesProvider,
      Provider<TransactionManager> transactionProvider,
      Provider<RuntimeServices> runtimeServicesProvider,
      Provider<ValueComparator> valueComparatorProvider,
      Provider<InformationRegisterHandler> spiProvider,
      Provider<IAccessDescriptorsManager> accessDescriptorsProvider,
      Provider<BinaryDataManager> binaryProvider,
      Provider<AppliedContextManager> appliedContextsProvider) {
    return new RegisterServiceFactory(runtimeApiProvider, structureLayoutProvider, metadataProvider, viewProvider, accessControlProvider, entityLockingProvider, persistenceProvider, sqlExecutorProvider, tempTablesProvider, transactionProvider, runtimeServicesProvider, valueComparatorProvider, spiProvider, accessDescriptorsProvider, binaryProvider, appliedContextsProvider);
  }

  // Arguments go positionally to the InformationRegisterService constructor, so their order must
  // stay in step with it. No null check is made, so a null from any provider reaches the
  // constructor unchanged.
  public static InformationRegisterService newInstance(
      RuntimeEnvironment runtimeApi,
      IStructureLayoutExProvider structureLayoutProvider, IRtMetadataProvider metadataProvider,
      IViewProvider viewProvider,
      AccessControlManager accessControlManager,
      EntityLockManager entityLockManager,
      EntityPersistence entityPersistence,
      ITreeSqlExecutor sqlExecutor,
      ITreeSqlConnectionTempTablesManager tempTablesManager,
      TransactionManager transactionManager,
      RuntimeServices runtimeServices,
      ValueComparator valueComparator, InformationRegisterHandler handler,
      IAccessDescriptorsManager accessDescriptorsManager,
      BinaryDataManager binaryDataManager,
      AppliedContextManager appliedContextManager) {
    // Each argument is passed on in the position it arrived in. For example, the value from
    // spiProvider goes in thirteenth as handler, and appliedContextManager goes in last.
    return new InformationRegisterService(runtimeApi, structureLayoutProvider, metadataProvider, viewProvider, accessControlManager, entityLockManager, entityPersistence, sqlExecutor, tempTablesManager, transactionManager, runtimeServices, valueComparator, handler, accessDescriptorsManager, binaryDataManager, appliedContextManager);
  }
}
